package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable result of one request. On success it holds a response code and body; on an error
 * status it holds a response code and error body; when the call failed it holds only an exception.
 * Each factory fills exactly one of the three payload fields, and getStatus derives the outcome
 * from which one is set.
 */
public class ApiResponse {

	public static enum Status {
		SUCCESS, ERROR, FATAL
	}

	@Nullable private final Exception mException;
	@Nullable private final String mBody;
	@Nullable private final String mError;
	@Nullable private final Integer mResponseCode;


	private ApiResponse( @Nullable Integer responseCode, @Nullable String body, @Nullable String errorBody, @Nullable Exception exception) {
		mResponseCode = responseCode;
		mBody = body;
		mError = errorBody;
		mException = exception;
	}

	public static ApiResponse createOnSuccess(int responseCode,@NonNull String body) {
		return new ApiResponse(responseCode,body, null, null);
	}

	public static ApiResponse createOnException(@NonNull Exception exception) {
		return new ApiResponse(null,null, null, exception);
	}

	public static ApiResponse createOnStatusError(int responseCode,@NonNull String errorBody ){
		return new ApiResponse(responseCode,null,errorBody,null);
	}

	@Nullable
	public String getBody() {
		return mBody;
	}

	@Nullable
	public String getErrorBody() {
		return mError;
	}

	@Nullable
	public Exception getException() {
		return mException;
	}

	/**
	 * The exception is checked first, then the error body. An error status with the empty body ""
	 * still counts as ERROR, because only null means absent.
	 */
	public Status getStatus() {
		return (mException != null) ? Status.FATAL
		    : ((mError != null) ? Status.ERROR : Status.SUCCESS);
	}

	@Override
	public String toString() {
		String info = "[Invalid Response]";
		JSONObject debugObject = new JSONObject();

		try {
            // In org.json, put with a null value removes the key, so absent fields are left out of
            // the dump. A JSONException leaves the fixed placeholder text.
            debugObject.put("Status", getStatus());
            debugObject.put("ResponseCode", mResponseCode);
			debugObject.put("Body", mBody);
			debugObject.put("Error", mError);
			debugObject.put("Exception", mException);
			info = debugObject.toString(4);
		} catch (JSONException e) {
		}
		return info;

	}
}
