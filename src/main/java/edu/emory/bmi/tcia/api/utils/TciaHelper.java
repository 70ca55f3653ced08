package edu.emory.bmi.tcia.api.utils;

import edu.emory.bmi.tcia.doi.dlm.utils.SeriesRecord;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Calls TCIA query endpoints under baseUrl. Every request carries the API key header, and baseUrl
 * must parse as a URI because each endpoint path is appended after a "/".
 */
public class TciaHelper {
    private static final String API_KEY_FIELD = "api_key";
    private String apiKey;
    private DefaultHttpClient httpClient;
    private String baseUrl;

    static String convertStreamToString(final InputStream is) {
        // The "\A" delimiter matches only the start of input, so next() returns the whole stream
        // as one token. An empty stream gives "".
        final Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * 
     * @param uri the target url
     * @return stream with the response content
     * @throws TCIAClientException if the server answers with an error or the response has no content
     */
    private InputStream getRawData(final URI uri) throws TCIAClientException, ClientProtocolException, IOException {  
        HttpGet request = new HttpGet(uri);   
        request.setHeader(API_KEY_FIELD, apiKey);
        HttpResponse response = httpClient.execute(request);
        /*
         * HTTP 200 : Success HTTP 401 : Un Authorized HTTP 404 : Not Found
         */
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Only 200 is accepted. 401 and 404 get their own messages, and any other code reports
            // the status reason phrase. The body is consumed first, so the connection is released.
            EntityUtils.consume(response.getEntity());
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
                throw new TCIAClientException(uri.toString(), "Unauthorized access");
            else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
                throw new TCIAClientException(uri.toString(), "Resource not found");
            else
                throw new TCIAClientException(uri.toString(), "Server Error : " + response.getStatusLine().getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        // A missing entity or content stream raises an exception, so a normal return never yields
        // a null stream.
        if (entity == null || entity.getContent() == null) {
            throw new TCIAClientException(baseUrl, "No Content");
        }
        return entity.getContent();
    }

    public TciaHelper(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        // One client is created per helper and reused for every request it makes.
        httpClient = new DefaultHttpClient();
    } 

    private static String					getSharedList		= "SharedList/query/ContentsByName";
    public String[] getSharedListData(String sharedListName) throws TCIAClientException {
        try {
            // A null or empty name is rejected before any request is sent.
            if (sharedListName == null || sharedListName.isEmpty()) {
                throw new TCIAClientException(
                        "sharedList name not specified. Unable to execute API request");
            }
            final URI baseUri = new URI(baseUrl);
            URIBuilder uriBuilder = new URIBuilder(baseUri.toString() + "/"
                    + getSharedList);
            uriBuilder.addParameter("name", sharedListName);
            URI uri = uriBuilder.build();
            InputStream is = getRawData(uri);
            String sharedListJson = TciaHelper.convertStreamToString(is);
            // The body's first and last characters (the enclosing brackets) are dropped and the
            // rest is split on commas, so "[a,b]" gives {"a","b"}. An empty body fails in
            // substring, and the general catch below wraps that failure.
            String[] seriesInstanceUIDs = sharedListJson.substring(1, sharedListJson.length() - 1)
                    .split(",");
            return seriesInstanceUIDs;
        } catch (TCIAClientException e) {
            // Rethrown as is, so the general catch does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new TCIAClientException(e, baseUrl);
        }
    }

    private static String					getSeriesMetadata	= "TCIA/query/ParentUIDs";
    private static String					getSeriesSize		= "TCIA/query/SeriesSize";
    public List<SeriesRecord> getMetadataForSeries(String[] seriesInstanceUIDs)
            throws TCIAClientException {
        // An empty list is rejected here, so the loop always has at least one entry.
        if (seriesInstanceUIDs.length == 0) {
            throw new TCIAClientException(
                    "sharedList is empty. Unable to create JNLP");
        }
        List<SeriesRecord> seriesInManifest = new ArrayList<SeriesRecord>();
        int successCount = 0;
        int failureCount = 0;
        for (String seriesID : seriesInstanceUIDs) {
            // got contents of sharedList.. now get the series metadata
            // TODO : to add proper array reference checks
            String[] seriesIDParts = seriesID.split(":");
            // Takes the part after the first ":" and drops its first character and last two. For
            // example, {"uid":"1.2.3"} gives "1.2.3". An entry with no ":" throws here, and this
            // method does not catch it.
            String UID = seriesIDParts[1].substring(1, seriesIDParts[1].length() - 2);
            String metadata = fetchMetadataFromAPI(getSeriesMetadata, "UID", UID);
            if(metadata != null && metadata.length() != 0) {
                // Removes the enclosing array brackets so a single JSON object remains to parse.
                metadata = metadata.substring(1, metadata.length() - 1);
                SeriesRecord singleSeries = createSeriesRecord(metadata);
                if(singleSeries == null) {
                    // A null record counts as a failure and is left out of the result.
                    failureCount++;
                } else {
                    seriesInManifest.add(singleSeries);
                    successCount++;
                }
            } else {
                System.err.println("Unable to fetch data for series: " + UID);
                failureCount++;
            }
        }
        // Each entry increments exactly one counter, so successes plus skips equal the request
        // length.
        System.out.println("Number of series in request: " + seriesInstanceUIDs.length);
        System.out.println("Successfully added " + successCount + " series");
        System.out.println("Skipped " + failureCount + " series");
        return seriesInManifest;
    }

    /**
     * Returns the response body, or null when the request raised an exception. Those exceptions
     * are only printed.
     */
    private String fetchMetadataFromAPI(String apiName, String apiQueryAttr, String value) {
        URI baseUri = null;
        try {
            baseUri = new URI(baseUrl);
        } catch (URISyntaxException e1) {
            //TODO need to add properly formed exception/messaging
            e1.printStackTrace();
        }
        URIBuilder metadataUriBuilder = null;
        try {
            metadataUriBuilder = new URIBuilder(baseUri.toString()
                    + "/" + apiName);
        } catch (URISyntaxException e1) {
            //TODO need to add properly formed exception/messaging
            e1.printStackTrace();
        }
        metadataUriBuilder.addParameter(apiQueryAttr, value);
        URI uri = null;
        try {
            uri = metadataUriBuilder.build();
        } catch (URISyntaxException e1) {
            //TODO need to add properly formed exception/messaging
            e1.printStackTrace();
        }
        InputStream is = null;
        try {
            is = getRawData(uri);
        } catch (ClientProtocolException e) {
            // TODO need to add properly formed exception/messaging
            e.printStackTrace();
        } catch (TCIAClientException e) {
            // TODO need to add properly formed exception/messaging
            e.printStackTrace();
        } catch (IOException e) {
            // TODO need to add properly formed exception/messaging
            e.printStackTrace();
        }
        // a failed request yields no data, which callers treat as "unable to fetch"
        if (is == null) {
            return null;
        }
        return convertStreamToString(is);
    }

    /**
     * Returns null when the metadata cannot be parsed, when patient, study or series UID is missing,
     * or when the size data has no byteCount or imageCount. When the size data cannot be fetched,
     * the record is still returned with both counts set to zero.
     */
    private SeriesRecord createSeriesRecord(String metadata) {
        SeriesRecord series = new SeriesRecord();
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonObject = (JSONObject) parser.parse(metadata);
            if(!jsonObject.containsKey("patient_id") || !jsonObject.containsKey("study_instance_uid") || !jsonObject.containsKey("series_instance_uid")) {
                System.err.println("THIS IS BAD. One or more key metadata records could not be found. Skipping SeriesRecord");
                return null;
            }
            // The casts expect string values; any other type is caught by the general catch,
            // printed, and the record is skipped.
            series.setPid((String) jsonObject.get("patient_id"));
            series.setStudyInstanceUID((String) jsonObject.get("study_instance_uid"));
            series.setSeriesInstanceUID((String) jsonObject.get("series_instance_uid"));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
        String sizeData = fetchMetadataFromAPI(getSeriesSize, "UID", series
                .getSeriesInstanceUID());
        if(sizeData != null && sizeData.length() != 0) {
            sizeData = sizeData.substring(1, sizeData.length() - 1);
            try {
                JSONObject jsonObject = (JSONObject) parser.parse(sizeData);
                // A missing byteCount marks the series as private, and the whole record is
                // dropped.
                String byteCountStr = (String) jsonObject.get("byteCount");
                if(byteCountStr == null) {
                    System.err.println("Private series(via ByteCount) seriesUID:" + series.getSeriesInstanceUID());
                    return null;
                }
                //to accomodate for byte counts in scientific notation
                Double byteCount = Double.valueOf(byteCountStr);
                series.setByteCount(Math.round(byteCount));

                //Adding a check for imageCount
                Object imgCountObj = jsonObject.get("imageCount");
                if(imgCountObj != null) {
                    // Going through toString accepts both numeric and string JSON values.
                    series.setImageCount(Integer.parseInt(imgCountObj.toString()));
                } else {
                    System.err.println("Private series(via ImageCount) seriesUID:" + series.getSeriesInstanceUID());
                    return null;
                }
            } catch (ParseException e) {
                System.err.println("Unable to parse sizeData response for " + series.getSeriesInstanceUID());
                e.printStackTrace();
            }
        } else {
            System.err.println("Unable to fetch sizeData for " + series.getSeriesInstanceUID());
            // The size lookup failed, so counts default to zero and the record is kept.
            series.setByteCount(0);
            series.setImageCount(0);
        }
        return series;
    }
}
