/*
 * Builds a JavaFX panel that logs a user into a web server, lists the user's models and groups
 * there, and moves models between the editor and that server. A login POST, once accepted, stores
 * the credentials and calls the model list request, which in turn calls the group list request;
 * only a successful group request enables the upload and download panels. Upload and replace first
 * export the open model to a temporary .som file in the plug-in user folder, send it as a
 * multipart POST, then delete it. Download writes the returned text to a .som file in that folder
 * and opens it. The credentials, the server URL, two index-keyed JSON maps and the last access
 * link are fields shared by all handlers.
 */
package tordalor.publishtoweb.gui;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import plugins.PublishToWeb;

import seeme.commons.ui.SeeMeResourceGrabber;
import seeme.gui.SeeMeMessage;
import seeme.io.export.DefaultExportOptions;
import seeme.io.export.IExporter;
import seeme.plugin.PlugInConfigurationError;
import seeme.plugin.PlugInHost;
import seeme.system.SeeMeContextFactory;

/**
 * Keeps its UI controls and session state in fields, so init must run before any process method,
 * because those methods write to labels and panels that init creates. The combo positions
 * modelIndex and groupIndex serve as keys into modelsMap and groupsMap, whose keys are filled to
 * match the combo item positions.
 */
public class RibbonModelMenu {

	public PasswordField pwf;
	public TextField titelTxt;
	public TextField userTxt;
	public TextField srvTxt;
	public TextField groupTxt;
	Button uploadBtn;
	Button loginBtn;
	Button downloadBtn;
	Button replaceBtn;
	Button viewBtn;
	Button refreshBtn;
	Button registerBtn;
	Label passwordLabel;
	Label titleLabel;
	Label userLabel;
	Label srvLabel;
	Label registerLabel;
	ComboBox<String> groupSelect;
	ComboBox<String> modelSelect;
	Label groupLabel;
	Label loginLabel;
	Label statusLabel;
	Label modelLabel;
	DisabledPanel ddownloadPanel;
	DisabledPanel duploadPanel;
	GridPane downloadPanel;
	GridPane uploadPanel;
	Button visitBtn;	

	/**
	 * Position chosen in modelSelect; it is -1 when the combo has no selection, which matches no
	 * key in modelsMap.
	 */
	int modelIndex = 0;
	int groupIndex = 0;
	HttpClient client;
	HashMap<Integer, JSONObject> groupsMap = new HashMap<Integer, JSONObject>();
	/**
	 * Password and user name as accepted by the last successful login. Both are empty when logged
	 * out, and every request made after login sends them.
	 */
	String pw = "";
	String userName = "";
	/**
	 * Key i holds the i-th model object from the server, matching modelSelect position i. The
	 * objects are read here for their modelHash, modelTitle and modelLastEdited fields.
	 */
	HashMap<Integer, JSONObject> modelsMap = new HashMap<Integer, JSONObject>();
	/**
	 * Null while logged out. Login sets it from the server field and a redirect replaces it; every
	 * request builds its address by prefixing this value.
	 */
	String srvURL = null;
	/**
	 * Cleaned title from the last upload attempt, reused as the title part of the multipart POST.
	 */
	String title = "";
	/**
	 * Access link from the last successful upload or replace; showDialog turns it into the QR
	 * code.
	 */
	String modelLink = null;
	/**
	 * Key used to ask the export manager's exporter map for the exporter that writes .som files.
	 */
	private final static String EXPORTER_ID_SOM = "som";

	/**
	 * Lays out four stacked sections (login, upload, download, status), each a grid of four
	 * 100-pixel columns with a heading and a separator spanning five cells. Each button is wired
	 * to a process method. Returns the root box, with upload, download and the info button
	 * starting disabled.
	 */
	public VBox init(){

		VBox content = new VBox();
		content.setSpacing(20);
		Label hl = new Label("PublishToWeb");
		hl.getStyleClass().add("headline");
		hl.setStyle("-fx-padding: 10 0 -10 0;");
		content.getChildren().add(hl);

		GridPane loginPanel = new GridPane();
		loginPanel.setGridLinesVisible(false);
		loginPanel.setHgap(5.0);
		loginPanel.setVgap(5.0);
		for(int i = 0; i < 4; i++){
			loginPanel.getColumnConstraints().add(new ColumnConstraints(100));
		}
		Label login = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.login"));

		loginPanel.add(login, 0, 0);
		Separator line0 = new Separator(Orientation.HORIZONTAL);
		loginPanel.add(line0, 0, 1, 5, 1);

		srvLabel = new Label("Server");
		loginPanel.add(srvLabel, 0, 2);
		srvTxt = new TextField();
		// Prefilled default server address, which the user may overwrite before logging in.
		srvTxt.setText("http://seeme-web.example:40062/seeme_web");
		loginPanel.add(srvTxt,1, 2, 3, 1);

		userLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.user"));
		loginPanel.add(userLabel, 0, 3);
		userTxt = new TextField();
		loginPanel.add(userTxt, 1, 3, 3, 1);

		passwordLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.password"));	
		loginPanel.add(passwordLabel, 0, 4);
		pwf = new PasswordField();	
		loginPanel.add(pwf, 1, 4, 3, 1);

		loginBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.login"));
		loginBtn.getStyleClass().setAll("label-button");
		// The button's text doubles as the login state. While it reads the logout text, a click
		// clears the credentials, server URL and fields and disables the panels; otherwise the
		// click validates input and logs in.
		loginBtn.setOnAction(event -> {
			if(loginBtn.getText().equals(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.logout"))){
				loginBtn.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.login"));
				pwf.setText("");
				userTxt.setText("");
				srvURL = null;
				pw = "";
				userName = "";
				loginLabel.setTextFill(Color.BLACK);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.loggedout"));
				uploadPanel.setDisable(true);
				downloadPanel.setDisable(true);
				visitBtn.setDisable(true);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.loggedout"));
			}else if(userTxt.getText().trim().length() <= 0 || pwf.getText().trim().length() <= 0) {
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.texterror"));
			}else{
				srvURL = srvTxt.getText().trim();
				if(!srvURL.contains("http://") && !srvURL.contains("https://")){
					srvURL = "http://"+srvURL;
					srvTxt.setText(srvURL);
				}
				loginLabel.setTextFill(Color.YELLOW);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.login"));
				processLogin();
			}				
		});
		loginPanel.add(loginBtn, 0, 5);
		registerBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.register"));
		registerBtn.getStyleClass().setAll("label-button");
		// Prefers the server URL fixed by a successful login or redirect. Before login it falls
		// back to the typed address, and an empty field shows an error instead of opening a
		// browser.
		registerBtn.setOnAction(event -> {
			try {
				if(srvURL != null){
					RibbonModelMenu.openWebpage(new URI(srvURL + "/register"));
				}else{
					String url = srvTxt.getText().trim();
					if(url.length() > 0){
						RibbonModelMenu.openWebpage(new URI(url + "/register"));
					}else{
						loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.urlerror"));
						loginLabel.setTextFill(Color.RED);
					}
				}
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		});
		loginPanel.add(registerBtn, 1, 5);
		loginLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.loggedout"));
		GridPane.setHalignment(loginLabel, HPos.RIGHT);
		loginPanel.add(loginLabel, 2, 5, 2, 1);
		content.getChildren().add(loginPanel);

		uploadPanel = new GridPane();
		uploadPanel.setGridLinesVisible(false);
		uploadPanel.setHgap(5.0);
		uploadPanel.setVgap(5.0);
		for(int i = 0; i < 4; i++){
			uploadPanel.getColumnConstraints().add(new ColumnConstraints(100));
		}
		
		Label upload = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.upload"));
		uploadPanel.add(upload, 0, 0);
		Separator line1 = new Separator(Orientation.HORIZONTAL);
		uploadPanel.add(line1, 0, 1, 5, 1);

		titleLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.title"));
		uploadPanel.add(titleLabel, 0, 2);
		titelTxt = new TextField();	
		uploadPanel.add(titelTxt, 1, 2, 3, 1);

		groupLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.group"));
		uploadPanel.add(groupLabel, 0, 3);
		groupSelect = new ComboBox<String>();
		groupSelect.setOnAction(event -> {
			@SuppressWarnings("unchecked")
			ComboBox<String> cb = (ComboBox<String>) event.getSource();
			// no group chosen, as before the first choice, is "<none>"
			groupIndex = Math.max(0, cb.getSelectionModel().getSelectedIndex());
		});
		uploadPanel.add(groupSelect, 1, 3, 3, 1);


		uploadBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.uploadmodel"));
		uploadBtn.getStyleClass().setAll("label-button");
		uploadBtn.setOnAction(event -> {
			// The trimmed title needs at least three characters: "ab" is rejected with the title
			// error, while "abc" starts the upload.
			if(titelTxt.getText().trim().length() > 2){
				statusLabel.setTextFill(Color.BLACK);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.uploading"));
				processUpload();
			}else{
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.titleerror"));
			}
		});
		uploadPanel.add(uploadBtn, 0, 4, 2, 1);
		content.getChildren().add(uploadPanel);

		downloadPanel = new GridPane();
		downloadPanel.setGridLinesVisible(false);
		downloadPanel.setHgap(5.0);
		downloadPanel.setVgap(5.0);
		for(int i = 0; i < 4; i++){
			downloadPanel.getColumnConstraints().add(new ColumnConstraints(100));
		}

		Label download = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.download"));
		downloadPanel.add(download, 0, 0);
		Separator line2 = new Separator(Orientation.HORIZONTAL);
		downloadPanel.add(line2, 0, 1, 5, 1);
		Label model = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.model"));
		downloadPanel.add(model, 0, 2);
		modelSelect = new ComboBox<String>();
		modelSelect.setOnAction(event -> {
			@SuppressWarnings("unchecked")
			ComboBox<String> cb = (ComboBox<String>) event.getSource();
			// Stays -1 when the selection is cleared, so download, replace and view then find no
			// model.
			modelIndex = cb.getSelectionModel().getSelectedIndex();
		});
		downloadPanel.add(modelSelect, 1, 2, 4, 1);

		downloadBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.download"));
		downloadBtn.getStyleClass().setAll("label-button");
		downloadBtn.setOnAction(event -> {
			statusLabel.setTextFill(Color.BLACK);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.downloading"));
			processDownload();
		});
		downloadPanel.add(downloadBtn, 0, 3);

		replaceBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.replace"));
		replaceBtn.getStyleClass().setAll("label-button");
		replaceBtn.setOnAction(event -> {
			statusLabel.setTextFill(Color.BLACK);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.uploading"));
			processReplace();
		});
		downloadPanel.add(replaceBtn, 1, 3);
		viewBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.access"));
		viewBtn.getStyleClass().setAll("label-button");
		GridPane.setHalignment(viewBtn, HPos.RIGHT);
		// Opens the server's page for the selected model, addressed by its hash; with no model
		// selected, nothing happens.
		viewBtn.setOnAction(event -> {
			try {
				if(modelsMap.get(modelIndex) != null){
					String hashLink = (String)modelsMap.get(modelIndex).get("modelHash");
					String openLink = srvURL+"/?modelHash="+hashLink;
					RibbonModelMenu.openWebpage(new URI(openLink));
				}
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		});
		downloadPanel.add(viewBtn, 2, 3, 2, 1);
		content.getChildren().add(downloadPanel);

		GridPane statusPanel = new GridPane();
		statusPanel.setGridLinesVisible(false);
		statusPanel.setHgap(5.0);
		statusPanel.setVgap(5.0);
		for(int i = 0; i < 4; i++){
			statusPanel.getColumnConstraints().add(new ColumnConstraints(100));
		}

		Label status = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.state"));
		statusPanel.add(status, 0, 0);
		Separator line3 = new Separator(Orientation.HORIZONTAL);
		statusPanel.add(line3, 0, 1, 5, 1);
		statusLabel = new Label("");
		statusPanel.add(statusLabel, 0, 2, 2, 1);

		visitBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.info"));
		visitBtn.getStyleClass().setAll("label-button");
		GridPane.setHalignment(visitBtn, HPos.RIGHT);
		visitBtn.setOnAction(event -> {
			showDialog();
		});
		statusPanel.add(visitBtn, 2, 2, 2, 1);
		content.getChildren().add(statusPanel);

		visitBtn.setDisable(true);
		groupSelect.getItems().add("<none>");

		uploadPanel.setDisable(true);
		downloadPanel.setDisable(true);
		return content;
	}	

	/**
	 * Looks up this plug-in's host through the application context's plug-in manager, keyed by the
	 * PublishToWeb class.
	 */
	public static PlugInHost getPlugInHost() throws PlugInConfigurationError {
		return SeeMeContextFactory.getContext().getPlugInManager().getPlugInHost(PublishToWeb.class);
	}

	/**
	 * Folder that receives the exported and downloaded .som files.
	 */
	private static File getPlugInUserFolder() {
		return getPlugInHost().getPlugInUserFolder();
	}

	/**
	 * Asks the server for the user's groups, with the stored credentials URL-encoded as UTF-8 in
	 * the query string. A status of 400 or more, or a SUCCESS header other than TRUE, shows an
	 * error and returns. TRUE shows the logged-in text and enables both panels before the body is
	 * read. Only a JSON array body rebuilds groupSelect and groupsMap, and it rebuilds them
	 * together; a parse error or a JSON object leaves them unchanged.
	 */
	public void processGetGroups(){

		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(srvURL + "/mainUser?userAction=getGroupsForUser&user=" + URLEncoder.encode(userName, Charset.forName("UTF-8"))+"&pw="+URLEncoder.encode(pw, Charset.forName("UTF-8")));

		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() >= 400){
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.grouperror1"));
				return;
			}
			if(response.getHeaders("SUCCESS")[0].getValue().equals("TRUE")){
				loginLabel.setTextFill(Color.GREEN);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.loggedin"));
				uploadPanel.setDisable(false);
				visitBtn.setDisable(true);
				downloadPanel.setDisable(false);
			}else{
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.grouperror2"));
				return;
			}
			// Reads the body line by line and joins the lines with no separator, dropping the line
			// breaks before parsing.
			Scanner s = new Scanner(new BufferedInputStream(response.getEntity().getContent()));
			String jsonString = "";
			while(s.hasNext()){
				jsonString += s.nextLine();
			}
			// An empty body skips parsing, so the previous group entries stay in place.
			if(jsonString.length() > 0){
				JSONParser parser = new JSONParser();
				Object parse;
				try {
					parse = parser.parse(jsonString);
				} catch (ParseException e) {
					return;
				}
				if(parse != null && parse instanceof JSONObject){
				}else if(parse != null && parse instanceof JSONArray ){
					JSONArray groups = (JSONArray) parse;
					groupSelect.getItems().clear();
					groupsMap.clear();
					// index 0 is the "<none>" entry without a group
					groupSelect.getItems().add("<none>");
					JSONObject jsono = new JSONObject();
					// The groupId of -1 is what uploadSom and replaceSom send when no group is
					// chosen.
					jsono.put("groupName", "<none>");
					jsono.put("groupId", -1);
					groupsMap.put(0, jsono);
					// For example, a reply listing two groups fills keys 1 and 2 and combo items 1
					// and 2, each shown as the group name followed by its id.
					for(int i = 0; i < groups.size(); i++){
						JSONObject jo = (JSONObject) groups.get(i);
						groupsMap.put(i+1, jo);
						groupSelect.getItems().add(jo.get("groupName") + " " + jo.get("groupId"));
					}
				}
			}

		} catch (ClientProtocolException e) {
			loginLabel.setTextFill(Color.RED);
			loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			loginLabel.setTextFill(Color.RED);
			loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the user's models the same way processGetGroups fetches groups, then calls
	 * processGetGroups, so one login refreshes both lists. The model combo and modelsMap are
	 * rebuilt only from a JSON array, and an empty body keeps the old entries. A parse error
	 * returns before the group request is made, and in that case the panels are not enabled by
	 * this login.
	 */
	public void processGetModels(){

		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(srvURL + "/mainUser?userAction=getModelsForUser&user=" + URLEncoder.encode(userName, Charset.forName("UTF-8"))+"&pw="+URLEncoder.encode(pw, Charset.forName("UTF-8")));

		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() >= 400){
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.moderror"));
				return;
			}
			if(response.getHeaders("SUCCESS")[0].getValue().equals("TRUE")){
			}else{
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.loaderror"));
				return;
			}
			Scanner s = new Scanner(new BufferedInputStream(response.getEntity().getContent()));
			String jsonString = "";
			while(s.hasNext()){
				jsonString += s.nextLine();
			}
			if(jsonString.length() > 0){
				JSONParser parser = new JSONParser();
				Object parse;
				try {
					parse = parser.parse(jsonString);
				} catch (ParseException e) {
					return;
				}
				if(parse != null && parse instanceof JSONObject){
				}else if(parse != null && parse instanceof JSONArray ){
					JSONArray models = (JSONArray) parse;
					modelSelect.getItems().clear();
					modelsMap.clear();
					// There is no placeholder entry here, unlike the group list, so model i sits
					// at combo position i and under key i.
					for(int i = 0; i < models.size(); i++){
						JSONObject jo = (JSONObject) models.get(i);
						modelsMap.put(i, jo);
						modelSelect.getItems().add(jo.get("modelTitle") + " " + jo.get("modelLastEdited"));
					}
				}
			}
			processGetGroups();
			
		} catch (ClientProtocolException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the selected model's text by its hash, writes it to a .som file in the plug-in
	 * user folder and opens it in the editor. The file is named after the ModelTitle response
	 * header value; a null value, or a name that would place the file outside that folder, falls
	 * back to the current time in milliseconds. Protocol failures show the connection error, and
	 * I/O failures, including path resolution, show the file error.
	 */
	public void processDownload(){
		if(modelsMap.get(modelIndex) == null){
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.nomodel"));
			return;
		}

		HttpClient client = new DefaultHttpClient();
		
		// The hash is inserted into the query as it is, while the user name and password are
		// URL-encoded as UTF-8.
		HttpGet get = new HttpGet(srvURL + "/mainModel?modelAction=download&modelHash="+modelsMap.get(modelIndex).get("modelHash")+"&user=" + URLEncoder.encode(userName, Charset.forName("UTF-8"))+"&pw="+URLEncoder.encode(pw, Charset.forName("UTF-8")));
		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() >= 400){
				return;
			}else if(response.getHeaders("SUCCESS")[0].getValue().equals("TRUE")){
				String modelName = response.getHeaders("ModelTitle")[0].getValue();
				Scanner s = new Scanner(new BufferedInputStream(response.getEntity().getContent()));
				String jsonString = "";
				// The first line goes in without a prefix and later lines are joined with CRLF, so
				// the text has neither a leading nor a trailing separator.
				if(s.hasNext()){
					jsonString += s.nextLine();
				}
				while(s.hasNext()){
					jsonString += "\r\n" + s.nextLine();
				}
				File f = getPlugInUserFolder();
				if(modelName == null) modelName = new Date().getTime()+"";
				String path = f.getAbsolutePath()+File.separator+modelName+".som";
				// Rejects names whose canonical path leaves the folder. For example, a title of
				// "../m" gives a path that resolves one level above the folder, so the timestamp
				// name is used instead.
				if(!isInsideFolder(f, path)){
					modelName = new Date().getTime()+"";
					path = f.getAbsolutePath()+File.separator+modelName+".som";
				}
				// FileWriter writes with the platform's default charset, and the file stays in the
				// folder after it is opened.
				FileWriter fw = new FileWriter(path);
				fw.write(jsonString);
				fw.close();
				SeeMeContextFactory.getContext().getIOController().openUnattended(path);
				statusLabel.setTextFill(Color.GREEN);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.downloaded"));
			}else{
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.servererror"));
			}

		} catch (ClientProtocolException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.fileerror"));
			e.printStackTrace();
		}
	}

	/**
	 * Sends the user and password from the fields as a URL-encoded form POST. A 301 reply replaces
	 * srvURL with the Location header and repeats the login there, without updating the server
	 * field. Only a LOGIN_STATUS header of OK stores the credentials, turns the button into logout
	 * and calls processGetModels; any other value disables the panels and shows the data error.
	 */
	public void processLogin(){

		HttpClient client = new DefaultHttpClient();
		
		HttpPost post = new HttpPost(srvURL + "/user?userAction=login2");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("pw", pwf.getText()));
		nameValuePairs.add(new BasicNameValuePair("user", userTxt.getText()));
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try{
			HttpResponse response = client.execute(post);
			if(response.getStatusLine().getStatusCode() >= 400){
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			}else if(response.getStatusLine().getStatusCode() == 301){
				// server moved: retry the login at the redirect target
				srvURL = response.getHeaders("Location")[0].getValue();
				processLogin();
			}else if(response.getHeaders("LOGIN_STATUS")[0].getValue().equals("OK")){
				// Stored before processGetModels runs, because every later request reads pw and
				// userName rather than the fields. The user name is trimmed, but the password is
				// kept exactly as typed.
				pw = pwf.getText();
				userName = userTxt.getText().trim();
				loginBtn.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.logout"));
				processGetModels();
			}else{
				uploadPanel.setDisable(true);
				downloadPanel.setDisable(true);
				visitBtn.setDisable(true);
				loginLabel.setTextFill(Color.RED);
				loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.dataerror"));
				
			}

		} catch (ClientProtocolException e) {
			loginLabel.setTextFill(Color.RED);
			loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			loginLabel.setTextFill(Color.RED);
			loginLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.dataerror"));
			e.printStackTrace();
		}
	}
	
	/**
	 * Exports the open model to a timestamp-named .som file and, only if the export succeeds,
	 * sends it to overwrite the selected server model identified by its hash. With no model
	 * selected it shows the no-model status and exports nothing.
	 */
	public void processReplace(){
		if(modelsMap.get(modelIndex) == null){
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.nomodel"));
			return;
		}
		File f = getPlugInUserFolder();
		String modelName = new Date().getTime()+"";
		String path = f.getAbsolutePath()+File.separator+modelName+".som";
		if(createSom(path)) replaceSom(path, (String)modelsMap.get(modelIndex).get("modelHash"));
	}

	/**
	 * Checks the title with the server by a GET before exporting anything. Quotes, question marks
	 * and ampersands are removed first, so "A&B?" is uploaded as "AB", and the result is
	 * URL-encoded for the query. With SUCCESS and EXISTS both TRUE, the user must confirm before
	 * the model is exported and uploaded; with any other EXISTS value it is uploaded at once. Any
	 * exception, runtime ones included, ends in the connection error status.
	 */
	public void processUpload(){

		HttpClient client = new DefaultHttpClient();
		// The cleaned title is kept in a field so uploadSom can send the same value in its
		// multipart body.
		title = titelTxt.getText().trim();
		title = title.replace("\"", "");
		title = title.replace("?", "");
		title = title.replace("&", "");
		String encodedTitle = title;
		try {
			encodedTitle = URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpGet get = new HttpGet(srvURL + "/uploadModelFromSeeMe?modelTitle=" + encodedTitle +"&user=" + URLEncoder.encode(userName, Charset.forName("UTF-8"))+"&pw="+URLEncoder.encode(pw, Charset.forName("UTF-8")));

		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() >= 400){
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
				return;
			}
			if(response.getHeaders("SUCCESS")[0].getValue().equals("TRUE")){
				if(response.getHeaders("EXISTS")[0].getValue().equals("TRUE")){
					// Cancelling exports nothing and shows the cancelled status in orange.
					if(SeeMeMessage.getContinueConfirm(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"))){
						File f = getPlugInUserFolder();
						String modelName = new Date().getTime()+"";
						String path = f.getAbsolutePath()+File.separator+modelName+".som";
						if(createSom(path)) uploadSom(path);
					} else {
						statusLabel.setTextFill(Color.ORANGE);
						statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.canceled"));
						return;
					}
				}else{
					File f = getPlugInUserFolder();
					String modelName = new Date().getTime()+"";
					String path = f.getAbsolutePath()+File.separator+modelName+".som";
					if(createSom(path)) uploadSom(path);
				}
			}else{
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
				return;
			}
		} catch (Exception e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		}
	}

	/**
	 * Writes the editor's current model to the given path using the .som exporter with default
	 * options. Any exception, including a missing exporter for that key, shows the file error. The
	 * stream is closed in every case and the file from a failed export is deleted, so a true
	 * result means a complete file exists at the path.
	 */
	public boolean createSom(String path){
		DefaultExportOptions options = new DefaultExportOptions();


		OutputStream fout = null;
		boolean created = false;
		try {
			fout = new FileOutputStream(new File(path));
			getSOMExporter().export(SeeMeContextFactory.getContext().getController().getModel(), fout, options, null);
			created = true;
		} catch (Exception e) {
			e.printStackTrace();
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.fileerror"));
		}finally{
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(!created) new File(path).delete();
		}
		return created;
	}
	
	public void uploadSom(String path){
		HttpClient client = new DefaultHttpClient();

		HttpPost post = new HttpPost(srvURL + "/uploadModelFromSeeMe");

		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("title", new StringBody(title, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("pw", new StringBody(pw, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("user", new StringBody(userName, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("group", new StringBody(groupsMap.get(groupIndex).get("groupId")+"", "text/plain", Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
		}
		entity.addPart("file",new FileBody(new File(path)));
		post.setEntity(entity);

		try {
			HttpResponse response = client.execute(post);
			if(response.getStatusLine().getStatusCode() >= 400){
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			}else{
				if(response.getHeaders("UploadStatus") == null || response.getHeaders("UploadStatus").length <= 0) return;
				String status = response.getHeaders("UploadStatus")[0].getValue();
				if(status.equals("Success")){
					visitBtn.setDisable(false);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.uploaded"));
					statusLabel.setTextFill(Color.GREEN);
					if(response.getHeaders("ModelAccessLink") != null && response.getHeaders("ModelAccessLink").length > 0){
						modelLink = response.getHeaders("ModelAccessLink")[0].getValue();
					}
					if(response.getHeaders("ModelHash") != null && response.getHeaders("ModelHash").length > 0){
					}
					// Runs after modelLink is updated, so the QR code encodes the link just
					// received.
					showDialog();
					// Reloads models and groups so the new model appears in the download combo.
					processGetModels();
				}else if(status.equals("WrongPassword")){
					statusLabel.setTextFill(Color.RED);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.passerror"));
				}else{
					statusLabel.setTextFill(Color.RED);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.error"));
				}
			}

		} catch (ClientProtocolException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.dataerror"));
			e.printStackTrace();
		} finally{
			File file = new File(path);
			if(file != null && file.exists()){
				file.delete();
			}

		}
	}

	/**
	 * Works like uploadSom but sends the target model's hash instead of a title, so the server
	 * replaces that model. On Success it shows the replaced status and the QR dialog, without
	 * reloading the lists. The temporary file is deleted in every case.
	 */
	public void replaceSom(String path, String hash){
		HttpClient client = new DefaultHttpClient();

		HttpPost post = new HttpPost(srvURL + "/uploadModelFromSeeMe");

		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("hash", new StringBody(hash, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("pw", new StringBody(pw, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("user", new StringBody(userName, "text/plain", Charset.forName("UTF-8")));
			entity.addPart("group", new StringBody(groupsMap.get(groupIndex).get("groupId")+"", "text/plain", Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
		}
		entity.addPart("file",new FileBody(new File(path)));
		post.setEntity(entity);

		try {
			HttpResponse response = client.execute(post);
			if(response.getStatusLine().getStatusCode() >= 400){
				statusLabel.setTextFill(Color.RED);
				statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			}else{
				if(response.getHeaders("UploadStatus") == null || response.getHeaders("UploadStatus").length <= 0) return;
				String status = response.getHeaders("UploadStatus")[0].getValue();
				if(status.equals("Success")){
					visitBtn.setDisable(false);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.replaced"));
					statusLabel.setTextFill(Color.GREEN);
					if(response.getHeaders("ModelAccessLink") != null && response.getHeaders("ModelAccessLink").length > 0){
						modelLink = response.getHeaders("ModelAccessLink")[0].getValue();
					}
					if(response.getHeaders("ModelHash") != null && response.getHeaders("ModelHash").length > 0){
					}
					showDialog();
				}else if(status.equals("WrongPassword")){
					statusLabel.setTextFill(Color.RED);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.passerror"));
				}else{
					statusLabel.setTextFill(Color.RED);
					statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.passerror"));
				}
			}

		} catch (ClientProtocolException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.conerror"));
			e.printStackTrace();
		} catch (IOException e) {
			statusLabel.setTextFill(Color.RED);
			statusLabel.setText(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.fileerror"));
			e.printStackTrace();
		} finally{
			File file = new File(path);
			if(file != null && file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * Resolves both paths canonically, which removes "." and ".." segments before the comparison.
	 * The trailing separator stops a sibling folder from matching: with the base "/u/ptw", a file
	 * in "/u/ptw2" does not start with "/u/ptw/" and is rejected.
	 */
	private static boolean isInsideFolder(File folder, String path) throws IOException {
		String base = folder.getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns null when no exporter is registered under the key, which makes createSom fail with
	 * the file error.
	 */
	private IExporter getSOMExporter() {		
		return SeeMeContextFactory.getContext().getExportManager().getExporters().get(EXPORTER_ID_SOM);
	}
	
	/**
	 * Opens the URI in the default browser only when the platform supports desktop browsing, and
	 * otherwise does nothing. Errors from launching the browser are printed and not rethrown.
	 */
	public static void openWebpage(URI uri) {
	    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
	        try {
	            desktop.browse(uri);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Shows a non-blocking information dialog holding a 400 by 400 QR code of modelLink, a caption
	 * and a button that opens the link. The QR image is rendered to PNG bytes in memory and read
	 * back as a JavaFX image, so no file is written. Callers set modelLink first, and the info
	 * button is enabled only after a successful upload or replace has set it.
	 */
	public void showDialog(){
		SeeMeContextFactory.getContext().getInspectorPanel().revalidate();
		ByteArrayOutputStream out = QRCode.from(modelLink).withSize(400, 400).to(ImageType.PNG).stream();
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		Image icon = new Image(in);
		GridPane contentPane = new GridPane();
		Label qrLabel = new Label();
		qrLabel.setGraphic(new ImageView(icon));		
		Label captionLabel = new Label(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.qr"));
		captionLabel.setFont(Font.font("System", FontWeight.BOLD, 12));
		Button openLinkBtn = new Button(SeeMeResourceGrabber.getText(PublishToWeb.class, "ptw.access"));
		openLinkBtn.setOnAction(event -> {
			try {
				RibbonModelMenu.openWebpage(new URI(modelLink));
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		});
		contentPane.add(captionLabel, 0, 0);
		contentPane.add(qrLabel, 0, 1);
		contentPane.add(openLinkBtn, 0, 2);
		Alert info = new Alert(Alert.AlertType.INFORMATION);
		info.setHeaderText("SeeMe-Web-Server");
		info.getDialogPane().setContent(contentPane);
		info.show();
	}
	
	/**
	 * Converts the URL to a URI and passes it to the URI overload; a URL that is not a valid URI
	 * is printed and otherwise ignored.
	 */
	public static void openWebpage(URL url) {
	    try {
	        openWebpage(url.toURI());
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
	    }
	}
}
