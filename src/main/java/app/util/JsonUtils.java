package app.util;

import com.dratazo.sdk.external.PSCException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.UrlEscapers;

/**
 * JSON helpers sharing one static mapper across all calls.
 */
public class JsonUtils {

    public static ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns null for null input and for any parse or mapping failure, so a failure looks the
     * same as a missing value.
     */
    public static <T> T fromJson(String response, Class<T> classToReturn) {
        T result = null;
        if (response != null) {
            try {
                ObjectMapper objectMapper = mapper;
                result = objectMapper.readValue(response, classToReturn);
            } catch (Exception e) {
                // Unparseable content yields null
            }
        }
        return result;
    }

    /**
     * Wraps the serialized object as JSON.parse(decodeURIComponent("...")). Every character the URL
     * fragment escaper does not keep is percent-encoded as UTF-8, so the literal holds only those
     * characters and %XX sequences.
     */
    public static String toJsEval(Object object) {
        StringBuilder script = new StringBuilder("JSON.parse(decodeURIComponent(\"");
        String json = JsonUtils.toJson(object);
        // toJson gives null for a null object or a failed serialization, and that ends here with a
        // NullPointerException.
        if (json == null) {
            throw new NullPointerException();
        }

        // Percent-encode the JSON so it survives inside a JavaScript string literal
        json = UrlEscapers.urlFragmentEscaper().escape(json);

        script.append(json);
        script.append("\"))");

        return script.toString();
    }

    public static String toJson(Object pandaObject) {
        return toJsonOrNull(pandaObject, null);
    }

    /**
     * Returns null for a null object or when serialization throws any exception.
     */
    public static String toJsonOrNull(Object pandaObject, PSCException error) {
        String returnValue = null;

        if (pandaObject != null) {
            try {
                returnValue = mapper.writeValueAsString(pandaObject);
            } catch (Exception e) {
                // Serialization failures yield null
            }
        }

        return returnValue;
    }

}
