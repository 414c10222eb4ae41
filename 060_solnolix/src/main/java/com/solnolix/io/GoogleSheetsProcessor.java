/*
 * Reads a configured worksheet range from a Google spreadsheet as a raw JSON response stream, and
 * writes rows back to that worksheet. connect must run first: it loads the properties, builds the
 * Sheets service, and resolves the fields that every later call reads (spreadsheetId, sheet,
 * theRange and inputOption). A write either adds the worksheet when it is missing or clears the
 * existing one, and then sends a single batch value update. The file-style operations either throw
 * a not-supported exception or return fixed values.
 */
package com.solnolix.io;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Gateway to Google Sheets.
 */
public class GoogleSheetsProcessor implements IoProcessor {
	public static final String NAME = "Google Sheets";
	
	
	/**
	 * OAuth scopes handed to GoogleAuth when connect builds the credential.
	 */
	private static List<String> SCOPES =
	        Arrays.asList("https://www.googleapis.com/auth/drive", 
	        		      "https://www.googleapis.com/auth/drive.file",
	        		      "https://www.googleapis.com/auth/spreadsheets.readonly", 
	        		      "https://www.googleapis.com/auth/spreadsheets");
	
	public static final String SHEET_NAME_PROP = "sheetname";
	public static final String RANGE_PROP = "range";
	public static final String GS_INPUT_OPTION_PROP = "inputoption";
	public static final String DEF_INPUT_OPTION = "RAW";
	
	private Sheets service;
	private String spreadsheetId;
	/**
	 * Worksheet title, plus "!range" when a range property is set; empty until connect resolves
	 * it.
	 */
	private String theRange = "";
	private String sheet = "";
	/**
	 * Value input option sent with each write; connect replaces it from the properties, falling
	 * back to RAW.
	 */
	private String inputOption = DEF_INPUT_OPTION;
	
	public Sheets getService() {
		return service;
	}

	public String getSpreadsheetId() {
		return spreadsheetId;
	}
	
	/**
	 * Splits the URL at its first pipe into spreadsheet ID (key) and worksheet (value);
	 * "abc|Sheet2" gives ("abc","Sheet2"), "abc|x|y" gives ("abc","x|y"), and "abc|" or "abc" take
	 * the worksheet from the sheetname property. A null URL yields a null ID, which connect
	 * rejects.
	 */
	private TypedKeyValue<String, String> getIdAndWorksheet(String url, Properties props) {
		TypedKeyValue<String, String> idAndWorksheet = new TypedKeyValue<String, String>();
		String sheet = props.getProperty(SHEET_NAME_PROP);
		
		//the ID field contains both spreadsheet ID and the name or the number of the worksheet
		//for example SPREADSHEET_ID|Sheet1
		//the pipe sign (|) is used as a delimiter
		if (url != null && url.contains("|")) {
			int index = url.indexOf("|");
			idAndWorksheet.setKey(url.substring(0, index));
			idAndWorksheet.setValue(url.substring(index + 1));
			
			//if the sheet is empty - use default
			if (Utils.isNothing(idAndWorksheet.getValue()))
				idAndWorksheet.setValue(sheet);
		}
		else {
			idAndWorksheet.setKey(url);
			idAndWorksheet.setValue(sheet);
		}
		
		return idAndWorksheet;		
	}

	@Override
	public void connect(String url, String user, String password,
			boolean passiveMode, String params, Object request)
			throws Exception {
		// The params argument is a path to a properties file, resolved through the application
		// folders; all later settings come from it.
		Properties props = Utils.getProperties(SystemConfig.instance()
				.getPathUsingAppFolders(params));
		
		TypedKeyValue<String, String> idAndWorksheet = getIdAndWorksheet(url, props);
       
		spreadsheetId = idAndWorksheet.getKey();
		
		if (Utils.isNothing(spreadsheetId))
			throw new Exception("Spreadsheet ID is a required field");
		
		//sheet is the name or the number of the worksheet
		sheet = SystemConfig.instance()
				.getPathUsingAppFolders(idAndWorksheet.getValue());
		
		if (Utils.isNothing(sheet))
			throw new Exception("Worksheet name or number is a required field");
		
		//range in the worksheet, for example A1:B104. Optional.
		String range = props.getProperty(RANGE_PROP);
		inputOption = props.getProperty(GS_INPUT_OPTION_PROP, DEF_INPUT_OPTION);
		
		GoogleAuth googleAuth = new GoogleAuth();
		
		// The credential comes from the user and password together with the loaded properties and
		// the scopes above.
		GoogleCredential credential = googleAuth.getGoogleCredentials(user, password, SCOPES, props);
		
		service =
		        GoogleAuth.setRootUrl(new Sheets.Builder(GoogleAuth.HTTP_TRANSPORT, GoogleAuth.JSON_FACTORY, credential)
		            .setApplicationName("Example ETL Framework"))
		            .build();
		
		// Get the the list of the worksheets
		Spreadsheet spreadsheet = service.spreadsheets().get(spreadsheetId).execute();
		// Spreadsheet metadata is fetched so the configured worksheet can be matched by title or
		// by position.
		List<Sheet> sheets = spreadsheet.getSheets();
		
		//See if there are any worksheets.
		if (sheets == null || sheets.isEmpty()) {
			// With no worksheet list to check against, the configured name is used as the range
			// unchanged.
			theRange = sheet;
		} 
		else {
			if (!Utils.isNothing(sheet)) {
				// find worksheet by name
				for (com.google.api.services.sheets.v4.model.Sheet gsheet : sheets) {
					// Matching by exact, case-sensitive title comes first, so a worksheet titled
					// "2" wins over the second worksheet.
					if (sheet.equals(gsheet.getProperties().getTitle())) {
						theRange = sheet;
						break;
					}
				}
				
				// find worksheet by number
				if (Utils.isNothing(theRange) && Utils.isNumber(sheet)) {
					// Numbers are 1-based: "2" gives index 1, the second worksheet. sheet is
					// replaced by that title so updateSheet can look it up by name. Out-of-range
					// values such as "0", or "5" with three worksheets, leave theRange empty.
					int index = Utils.str2Int(sheet, 1) - 1;
					
					if (index >= 0 && index < sheets.size()) {
						theRange = sheets.get(index).getProperties().getTitle();
						sheet = theRange;
					}
				}
				
				// set the range to the title of the first worksheet
				if (Utils.isNothing(theRange)) {
					if (Utils.isNothing(sheet)) {
						theRange = sheets.get(0).getProperties().getTitle();
						
						sheet = theRange;
					}
					else {
						// An unmatched name or an out-of-range number is kept as the range, so the
						// worksheet may not exist yet; updateSheet adds it on write.
						theRange = sheet;
					}					
				}
			}
			else {
				// set the range to the title of the first worksheet
				theRange = sheets.get(0).getProperties().getTitle();
				
				sheet = theRange;
			}
		}
		
		// Builds A1 notation, for example "Sheet1" with range "A1:B104" gives "Sheet1!A1:B104".
		if (!Utils.isNothing(range))
			theRange = theRange + "!" + range;
	}
	
	/**
	 * Fetches the metadata again on each call. The key is false only when the spreadsheet has no
	 * worksheets; otherwise it is true and the value is the matching sheet, or null when nothing
	 * matches or the name is empty.
	 */
	public TypedKeyValue<Boolean, Sheet> findSheetByName(String name) throws Exception {
		// Get the the list of the worksheets
		Spreadsheet spreadsheet = service.spreadsheets().get(spreadsheetId).execute();
		List<Sheet> sheets = spreadsheet.getSheets();
		
		//See if there are any worksheets. 
		if (sheets == null || sheets.isEmpty()) {
			return new TypedKeyValue<Boolean, Sheet>(false, null);
		}

		if (!Utils.isNothing(name)) {
			// find the worksheet by name
			for (com.google.api.services.sheets.v4.model.Sheet gsheet : sheets) {
				if (name.equals(gsheet.getProperties().getTitle())) {					
					return new TypedKeyValue<Boolean, Sheet>(true, gsheet);
				}
			}
		}

		return new TypedKeyValue<Boolean, Sheet>(true, null);
	}

	/**
	 * Writes the rows to theRange using inputOption. Before writing, it either creates the
	 * worksheet under getSheet() or clears it, so stale cells from an earlier, larger write do not
	 * remain.
	 */
	public void updateSheet(List<List<Object>> data) throws Exception {
		ValueRange dataRange = new ValueRange();
		dataRange.setRange(getRange());
		
		dataRange.setValues(data);
		
		List<ValueRange> batch = new ArrayList<>();
		batch.add(dataRange);
		
		BatchUpdateValuesRequest request = new BatchUpdateValuesRequest();
		request.setValueInputOption(inputOption);
		request.setData(batch);
		
		// A null value covers both the no-worksheets case and the no-match case, and both lead to
		// adding the worksheet.
		if (findSheetByName(getSheet()).getValue() == null) {
			AddSheetRequest addSheetRequest = new AddSheetRequest();		           
	        SheetProperties sheetProperties = new SheetProperties();
	        addSheetRequest.setProperties(sheetProperties);
	        sheetProperties.setTitle(getSheet());
	        
	        BatchUpdateSpreadsheetRequest batchUpdateSpreadsheetRequest = new BatchUpdateSpreadsheetRequest();
	        List<Request> theRequest = new ArrayList<>();     
	        theRequest.add(new Request().setAddSheet(addSheetRequest));	        
	        batchUpdateSpreadsheetRequest.setRequests(theRequest);
	        		
			getService().spreadsheets().batchUpdate(getSpreadsheetId(),
					batchUpdateSpreadsheetRequest).execute();
		}
		else {
			ClearValuesRequest requestBody = new ClearValuesRequest();
			// Clears the whole worksheet by title, not just theRange.
			getService().spreadsheets().values().clear(spreadsheetId, getSheet(), requestBody).execute();
		}
		
		// The write must follow the add or the clear: before them it would target a missing
		// worksheet or be erased.
		getService().spreadsheets().values().batchUpdate(getSpreadsheetId(), request).execute();		
	}
	
	public String getRange() {
		return theRange;
	}
	
	public String getSheet() {
		return sheet;
	}
	
	public String getWildcardAlgorithm() {
		return null;
	}

	/**
	 * Streams theRange through processor.put under toFilename, and closes the stream in finally.
	 * If put returns a continue status, that flag is then replaced by done(), which is always true
	 * here. If get throws, the exception propagates after the cleanup.
	 */
	public IoStatus copy(IoProcessor processor, String fromFolder,
			String toFolder, String filename, String toFilename)
			throws Exception {
		InputStream in = null;
		IoStatus ret = new IoStatus(false);
		
		try {
			in = get(fromFolder, filename);
			
			if (in == null)
				return ret;
			
			ret = processor.put(toFolder, toFilename, in);	
		}
		finally {
			if (in != null)
				in.close();
			
			// This also runs on the early return above, where ret is still the initial
			// non-continue status, so done() is skipped.
			if (ret.isContinue())
				ret.setContinue(done());
		}
		
		return ret;
	}

	public boolean delete(String folder, String filename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	public void disconnect() {
	}

	@Override
	public boolean done() throws Exception {
		//do nothing
		return true;
	}

	public void dumpOutput(OutputStream outputStream, String name)
			throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	/**
	 * Same flow as copy, except the target keeps the source filename and a null stream returns a
	 * fresh non-continue status.
	 */
	public IoStatus get(IoProcessor client, String fromFolder,
			String toFolder, String filename) throws Exception {
		InputStream in = null;
		IoStatus ret = new IoStatus(false);
		
		try {
			in = get(fromFolder, filename);
			
			if (in == null)
				return new IoStatus(false);
			
			ret = client.put(toFolder, filename, in);	
		}
		finally {
			if (in != null)
				in.close();
			
			if (ret.isContinue())
				ret.setContinue(done());
		}
		
		return ret;
	}

	@Override
	public InputStream get(String fromFolder, String filename) throws Exception {
		// Ignores folder and filename; it reads whatever range connect resolved and returns the
		// API response as a raw stream.
		return service.spreadsheets().values().get(spreadsheetId, theRange).executeAsInputStream();
	}

	public boolean get(String fromFolder, String toFolder, String filename)
			throws Exception {
		return false;
	}

	/**
	 * Arguments are ignored; the spreadsheet ID is the only listed resource.
	 */
	public List<FileResource> getList(String folder, String filename,
			boolean includeFolders, int maxFiles) throws Exception {
		List<FileResource> list = new ArrayList<FileResource>();
		
		FileResource file = new FileResource();
		file.setName(spreadsheetId);
		list.add(file);
		
		return list;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public OutputStream getOutputStream(String fileName) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	@Override
	public String getPropsWizardResource() {
		return "com/solnolix/io/google-sheets.xml";
	}

	@Override
	public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
		// Returns a new, unconnected instance; the proxy arguments are not applied.
		return new GoogleSheetsProcessor();
	}

	public boolean isFileSystem() {
		return false;
	}

	public boolean isTruncateUrl() {
		return true;
	}

	public boolean mkDir(String folder) throws Exception {
		return false;
	}

	public boolean move(IoProcessor processor, String fromFolder,
			String toFolder, String filename, String toFilename)
			throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	/**
	 * Pulls a stream from the client and hands it to the three-argument put, which throws
	 * not-supported; the finally block still closes the stream before that exception propagates.
	 */
	@Override
	public boolean put(IoProcessor client, String fromFolder,
			String toFolder, String filename) throws Exception {
		InputStream in = null;
		boolean ret = false;
		
		try {
			in = client.get(fromFolder, filename);
			
			if (in == null)
				return false;
			
			ret = put(toFolder, filename, in).isContinue();	
		}
		finally {
			if (in != null)
				in.close();
			
			if (ret)
				ret = client.done();
		}
		
		return ret;
	}

	@Override
	public IoStatus put(String toFolder, String filename, InputStream in)
			throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	public boolean put(String fromFolder, String toFolder, String filename)
			throws Exception {
		return false;
	}

	public int rank() {
		return 12;
	}

	public boolean rename(String fromFolder, String toFolder, String filename,
			String toFilename) throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}

	public boolean supportsCdata() {
		return false;
	}

	public boolean supportsFiles() {
		return false;
	}

	@Override
	public boolean isDirect() {
		return false;
	}

	@Override
	public InputStream get(Object cData) {
		return null;
	}

	@Override
	public boolean forceFileExtension() {
		return true;
	}

	@Override
	public String getActualName(String name) {
		return null;
	}

	@Override
	public boolean isApi() {
		return true;
	}

	@Override
	public int maxObjectsInBatch() {
		return 1;
	}

	@Override
	public boolean batchDelete(String folder, String filename, boolean forceDelete)
			throws Exception {
		throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
	}
	
	public boolean isStreamingProcessor() {
		return false;
	}

	public String appendPrefix() {
		return null;
	}

	public boolean preserveUrl() {
		return false;
	}
}
