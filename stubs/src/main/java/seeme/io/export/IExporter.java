package seeme.io.export;

import java.io.IOException;
import java.io.OutputStream;

import javafx.beans.property.StringProperty;

/**
 * Stand-in for the host program's exporter type (the host is not available).
 */
public interface IExporter {

    /**
     * Writes the model to out.
     *
     * @param progress where progress is reported; may be null
     */
    void export(StringProperty model, OutputStream out, DefaultExportOptions options, Object progress) throws IOException;
}
