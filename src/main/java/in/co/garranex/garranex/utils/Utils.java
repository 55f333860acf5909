/*
 * Holds app-wide shared state and helpers: string key constants, a static student list and menu
 * array, three immutable value holders, a network check and a JSON parser factory. The static
 * collections are mutable, so every caller reads and changes the same instances. createParser
 * checks a response body by reading it fully before returning a streaming parser over it.
 */
package in.co.garranex.garranex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

public class Utils
{
    public static final String GLOBAL_CONFIG = "GlobalConfig";
    public static final String SESSION_ID = "SessionID";
    public static final String USER_NAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String YEAR = "AcademicYear";
    public static final String HOST = "192.168.0.20";
    public static final String HOST_NAME = "HostName";
    public static final String PORT = "Port";
    public static final String PATH = "Path";

    /**
     * Being final fixes only the reference, so any caller can add or clear entries, and they
     * persist for the life of the process.
     */
    public static final ArrayList<StudentObject> STUDENTS_LIST = new ArrayList<StudentObject>();
    /**
     * Null until some caller assigns it.
     */
    public static String[] menuSet;

    public static final class MMObject
    {
        public final String TYPE;
        public final String MSG;
        public final String URL;

        public MMObject(final String TYPE, final String MSG, final String URL)
        {
            this.TYPE = TYPE;
            this.MSG = MSG;
            this.URL = URL;
        }
    }

    public static final class StudentObject
    {
        public final String STUDENT_ID;
        public final String STUDENT_NAME;
        public final String STUDENT_CLASS;

        public StudentObject(final String STUDENT_ID, final String STUDENT_NAME, final String STUDENT_CLASS)
        {
            this.STUDENT_ID = STUDENT_ID;
            this.STUDENT_NAME = STUDENT_NAME;
            this.STUDENT_CLASS = STUDENT_CLASS;
        }
    }

    public static final class MessageObject
    {
        public final String TYPE;
        public final String TEXT;
        public final String DATE;

        public MessageObject(final String TYPE, final String TEXT, final String DATE)
        {
            this.TYPE = TYPE;
            this.TEXT = TEXT;
            this.DATE = DATE;
        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    public static final boolean isConnected(final Context CONTEXT)
    {
        final ConnectivityManager CM = (ConnectivityManager)CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo AN = CM.getActiveNetworkInfo();
        if (AN != null && AN.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * A parser over a response body: over the body when it holds well-formed JSON, else over an empty document, whose
     * first token is null, so that callers take their "Something went wrong!" branch instead of throwing mid-parse.
     */
    public static JsonParser createParser(final ObjectMapper MAPPER, final byte[] BODY) throws IOException
    {
        try
        {
            // The tree is read only as a validity check, so a valid body is parsed twice; a
            // JsonProcessingException means malformed JSON, while other IOExceptions reach the
            // caller.
            MAPPER.readTree(BODY);
            return MAPPER.getFactory().createParser(BODY);
        }
        catch (JsonProcessingException e)
        {
            return MAPPER.getFactory().createParser(new byte[0]);
        }
    }
}
