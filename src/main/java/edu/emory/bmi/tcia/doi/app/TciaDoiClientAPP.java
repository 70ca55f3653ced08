/*
 * Reads command-line options and, based on the action value, either registers a DOI through
 * DoiRequester, builds a download-manager JNLP for a shared list through DlmCreator, or prints
 * usage. init must run before parseArguments, because it builds the option set and help formatter
 * that parsing and printHelp rely on. parseAndSetArgs checks the options each action needs and
 * copies them into an Arguments holder. Missing or unknown input surfaces as
 * IllegalArgumentException, which prints the message followed by usage.
 */
package edu.emory.bmi.tcia.doi.app;

import edu.emory.bmi.tcia.doi.core.DoiRequester;
import edu.emory.bmi.tcia.doi.dlm.DlmCreator;

import java.util.Calendar;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This is a stand-alone packable application that exposes DOI core and DLM functionality
 * to the command-line environment
 * 
 */
public class TciaDoiClientAPP {

	/**
	 * Each Option is created in init and registered in options, so these fields stay null until
	 * init has run.
	 */
	private Option action; 
	private Option url;
	private Option creator;
	private Option title;
	private Option sharedList;
	private Options options;
	private HelpFormatter formatter;

	// Private DataCollection- EZID credentials. For now this is matched with the publicly available EZID 
	// credentials for testing.
	private static String EZID_USERNAME	= "apitest";
	private static String EZID_PASSWORD = "apitest";

	// DOI properties that need to be sent to EZID
	private static final String DOISHOULDER= "doi:10.5072/FK2/TCIA."+String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	private static final String DOI_PUBLISHER="The Cancer Imaging Archive";
	private static final String DOI_RESOURCE_TYPE="Image/DICOM";

	// DM-JNLP location and Download Server hostname
	private static String DLM_MANIFEST_FILE_LOCATION = "/tmp/doi-manifests";
	private static String DLM_DOWNLOAD_SERVER_HOSTNAME = "public.cancerimagingarchive.net";

	// TCIA WebApp API configuration
	private static String TCIA_API_KEY = "YOUR_TCIA_API_KEY";
	private static String TCIA_API_BASEURL = "https://services.cancerimagingarchive.net/services/TCIAPrivate";

	public void init() {
		// initialize cmd line parser
		action = new Option("action", true,"Action to be performed. Allowed values are :\ndoi - create new doi \ndlm - create new jnlp for download " +
				"manager\n");
		url = new Option("url", true, "The Location URL associated with the DOI\n");
		creator = new Option("creator", true, "The name of the primary author/creator of the DOI\n");
		title = new Option("title", true, "Title of the DOI data collection");
		sharedList = new Option("sharedList", true, "Name of the Shared List");

		options = new Options();
		options.addOption(action);
		options.addOption(url);
		options.addOption(creator);
		options.addOption(title);
		options.addOption(sharedList);

		formatter = new HelpFormatter();
	}

	public void parseArguments(String[] args){
		CommandLineParser parser = new BasicParser();

		// IllegalArgumentException is caught before the general Exception handler, so validation
		// failures print usage instead of a stack trace.
		try {
			// parse the command line arguments
			CommandLine line = parser.parse( options, args );

			if(line.hasOption("action")){
				String action = line.getOptionValue("action");
				if(action.equals("doi")) {
					// If url, creator or title is missing, parseAndSetArgs throws here, before any
					// DoiRequester is built.
					Arguments actionArgs = parseAndSetArgs(line, action);
					DoiRequester req = new DoiRequester(EZID_USERNAME, EZID_PASSWORD);
					req.setLocation(actionArgs.url);
					req.setCreator(actionArgs.creator);
					req.setTitle(actionArgs.title);
					req.setPublisher(actionArgs.publisher);
					req.setPublicationYear(actionArgs.pubYear);
					req.setResourceType(actionArgs.resourceType);
					String generatedDOI = req.createDOI(DOISHOULDER);
					// The success message is printed only for a non-empty DOI string; an empty
					// result prints nothing.
					if(!generatedDOI.isEmpty())
						System.out.println(generatedDOI+" was successfully created. Please wait ~30mins for DOI links to become live");
				} else if(action.equals("dlm")){
					Arguments actionArgs = parseAndSetArgs(line, action);
					DlmCreator dlm = new DlmCreator(DLM_MANIFEST_FILE_LOCATION, 
							DLM_DOWNLOAD_SERVER_HOSTNAME);
					dlm.setTciaApiKey(System.getProperty("tcia.api.key", TCIA_API_KEY));
					dlm.setTciaApiBaseUrl(System.getProperty("tcia.api.baseurl", TCIA_API_BASEURL));
					// The second argument is the JVM working directory; the returned path is
					// echoed only when it is non-empty.
					String dlmJnlpPath = dlm.createJNLP(actionArgs.sharedList, System.getProperty("user.dir"));
					if(!dlmJnlpPath.isEmpty())
						System.out.println(dlmJnlpPath+" was successfully created. Please use this JNLP to access the sharedlist");
				} else if(action.equals("help")){
					printHelp();
				} else {
					// Any other action value lands in the IllegalArgumentException handler, which
					// prints the message and then usage.
					throw new IllegalArgumentException("Allowed values for action are [c]");
				}
			} else {
				throw new IllegalArgumentException("Missing mandatory option [action]");
			}
		}
		catch( ParseException exp ) {
			// Parser errors print only the reason, without the usage text.
			System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
		}
		catch(IllegalArgumentException e){
			System.err.println(e.getMessage());
			printHelp();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void printHelp(){
		formatter.printHelp( "java -jar TciaDoiClientAPP.jar", options );
	}

	/**
	 * Arguments will be checked for mandatory requirements and overall sanity
	 * @param line CmdLine object that the command line parser has prepared
	 * @param action Requested action to be performed
	 * @return the arguments collected for the requested action
	 * @throws IllegalArgumentException is thrown if the arguments do not meet the desired requirements
	 */
	private Arguments parseAndSetArgs(CommandLine line, String action) throws IllegalArgumentException {
		// Fields the action does not use stay null, e.g. a doi request leaves sharedList null and
		// a dlm request leaves url, creator and title null.
		Arguments args = new Arguments();
		if(action.equals("doi")) {
			if(line.hasOption("url")) {
				args.url = line.getOptionValue("url");
			} else
				throw new IllegalArgumentException("[url] not specified");
			if(line.hasOption("creator")) {
				args.creator = line.getOptionValue("creator");
			} else 
				throw new IllegalArgumentException("[creator] not specified");
			if(line.hasOption("title")) {
				args.title = line.getOptionValue("title");
			} else 
				throw new IllegalArgumentException("[title] not specified");

			// Publisher and resource type come from constants rather than the command line.
			args.publisher = DOI_PUBLISHER;
			// The year is read from the calendar at call time, so it can differ from the year
			// baked into DOISHOULDER.
			args.pubYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			args.resourceType = DOI_RESOURCE_TYPE;
		} else if(action.equals("dlm")) {
			if(line.hasOption("sharedList")) {
				args.sharedList = line.getOptionValue("sharedList");
			} else 
				throw new IllegalArgumentException("[sharedList] name not specified");
		} else if(action.equals("help")) {
			// we should never be here
		} else {
			throw new IllegalArgumentException("Incorrect argument supplied. We should not be here");
		}
		return args;
	}

	public static void main(String[] args) {
		TciaDoiClientAPP app = new TciaDoiClientAPP();
		// init must come first: parseArguments uses the options and formatter that init creates.
		app.init();
		app.parseArguments(args);
	}

	/**
	 * A plain holder whose fields parseArguments reads directly after parseAndSetArgs fills them.
	 */
	private static class Arguments {
		String url;
		String creator;
		String title;
		String publisher;
		String pubYear;
		String resourceType;
		String sharedList;
	}
}
