/*
 * Holds a user's profile and session data (ids, token, API key, level, name, email, avatar URL,
 * plan) together with a reply message, a method and an error flag, and passes them through a
 * Parcel. setAuth_data copies most profile fields out of an AuthData object. Both setAuth_data and
 * setAvatar_url then rewrite the avatar URL through fixAvatarURL. writeToParcel and the private
 * Parcel constructor must keep the same field order. The copy constructor copies each field and
 * shares the same AuthData reference.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
	/**
	 * userId and id normally match: setId and setAuth_data set both, but setUserId changes only
	 * userId.
	 */
	private int userId, code, level_id=0, id;
	private String token, apiKey, message, method;
	private String fullName, email="", avatar_url, level_type;
	private String plan="";
	private AuthData auth_data;
	private boolean error = false;

	// Replaces the width/height query parameters of the avatar URL with 128
	private void fixAvatarURL() {
		if (avatar_url==null || avatar_url.isEmpty()) return;

		int startPos = avatar_url.lastIndexOf('?');
		// With no '?', or with '?' as the last character, there is no query to rewrite, so the URL
		// stays unchanged.
		if (startPos<0 || startPos == avatar_url.length()-1 ) return;

		String baseUrl = avatar_url.substring(0, startPos+1);
		String[] params = avatar_url.substring(startPos+1).split("&");
		// split drops trailing empty strings, so a query made only of '&' characters gives an
		// empty array and the URL is kept.
		if (params.length==0) return;
		StringBuilder query = new StringBuilder();

		// Example: "a/b?width=64&s=x&height=64" becomes "a/b?width=128&s=x&height=128", and the
		// other parameters keep their order.
		for (String param: params) {
			String[] keyvalue = param.split("=");
			// A parameter with no '=' or an empty value, such as "flag" or "k=", yields fewer than
			// two parts and is dropped from the result.
			if (keyvalue.length<2) continue;
			String key = keyvalue[0];
			String value = keyvalue[1];
			if (key.equals("width") || key.equals("height")) {
				query.append(key+"="+128+"&");
			}
			else {
				query.append(key+"="+value+"&");
			}
		}

		String fixedQuery = query.toString();
		// Strips the separator added after the last kept parameter; if every parameter was
		// dropped, the URL ends in a bare '?'.
		if (fixedQuery.endsWith("&"))
			fixedQuery = fixedQuery.substring(0,fixedQuery.length()-1);
		avatar_url = baseUrl+fixedQuery;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getApiKey() {
		return apiKey;
	}
	public AuthData getAuth_data() {
		return auth_data;
	}
	public String getAvatar_url() {
		return avatar_url;
	}
	public int getCode() {
		return code;
	}
	public String getEmail() {
		return email;
	}
	public String getFullName() {
		return fullName;
	}
	public int getId() {
		return id;
	}
	public int getLevel() {
		return level_id;
	}
	public int getLevel_id() {
		return level_id;
	}
	public String getLevel_type() {
		return level_type;
	}
	public String getMessage() {
		return message;
	}
	public String getMethod() {
		return method;
	}
	public String getPlan() {
		return plan;
	}
	public String getToken() {
		return token;
	}
	public int getUserId() {
		return userId;
	}
	public boolean isError() {
		return error;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	/**
	 * A null argument leaves every field untouched. Integer.parseInt throws on a non-numeric level
	 * id or id. If the id fails to parse, auth_data and level_id have already been replaced.
	 */
	public void setAuth_data(AuthData auth_data) {
		if (auth_data == null) return;
		this.auth_data = auth_data;
		level_id = Integer.parseInt(auth_data.getLevel_id());
		level_type = auth_data.getLevel_type();
		this.id = Integer.parseInt(auth_data.getId());
		this.userId = Integer.parseInt(auth_data.getId());
		this.apiKey = auth_data.getApiKey();
		this.email = auth_data.getEmail();
		this.fullName = auth_data.getFullName();
		this.avatar_url = auth_data.getAvatar_url();
		this.plan = auth_data.getPlan();

		// Runs after avatar_url is copied so that the URL from auth_data gets its width and height
		// set to 128.
		fixAvatarURL();
	}
	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
		fixAvatarURL();
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public void setId(int id) {
		// Keeps userId and id in step.
		this.userId = id;
		this.id = id;
	}
	public void setLevel_id(int level_id) {
		this.level_id = level_id;
	}
	public void setLevel_type(String level_type) {
		this.level_type = level_type;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public void setPlan(String plan) {
		this.plan = plan;
	}

	public void setToken(String token) {
		this.token = token;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Leaves out token, code, method, plan, id and error.
		return "userId=" + userId + ", apiKey=" + apiKey +
				", message=" + message + ", level=" + level_id + ", level_type=" + level_type +
				", name=" + fullName + ", email=" + email + ", avatar=" + avatar_url +
				"; auth_data=" + auth_data;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(userId);
		out.writeInt(code);
		out.writeString(token);
		out.writeString(apiKey);
		out.writeString(message);
		out.writeString(method);
		out.writeInt(level_id);
		out.writeString(level_type);
		out.writeString(fullName);
		out.writeString(avatar_url);
		out.writeString(email);
		out.writeString(plan);
		// auth_data is nested as a Parcelable and may be null; the reader resolves its class with
		// this class's loader.
		out.writeParcelable(auth_data, 0);
		// Here the error flag is written last, so the constructor must also read it last.
		out.writeBooleanArray(new boolean[]{error});
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	private UserInfo(Parcel in) {
		this.userId = in.readInt();
		this.code = in.readInt();
		this.token = in.readString();
		this.apiKey = in.readString();
		this.message = in.readString();
		this.method = in.readString();

		this.level_id = in.readInt();
		this.level_type = in.readString();
		this.fullName = in.readString();
		this.avatar_url = in.readString();
		this.email = in.readString();
		this.plan = in.readString();
		this.auth_data = in.readParcelable(getClass().getClassLoader());

		boolean[] flags=new boolean[1];
		in.readBooleanArray(flags);
		error = flags[0];
	}

	/**
	 * email and plan keep their "" initializers and level_id stays 0. auth_data stays null until
	 * setAuth_data gets a non-null value.
	 */
	public UserInfo() {
		method = "";
		error = false;
		userId = code = id = 0;
		fullName = message = token = apiKey = avatar_url = "";
		level_type = "free";
	}

	public UserInfo(UserInfo userInfo) {
		// For a null source only the field initializers apply: email and plan are "", level_id is
		// 0, error is false, and all other strings and auth_data are null.
		if (userInfo==null) return;
		this.level_id = userInfo.getLevel_id();
		this.level_type = userInfo.getLevel_type();
		this.error = userInfo.isError();
		this.userId = userInfo.getUserId();
		this.apiKey = userInfo.getApiKey();
		this.message = userInfo.getMessage();
		this.method = userInfo.getMethod();
		this.fullName = userInfo.getFullName();
		// The URL is copied as it is; fixAvatarURL is not called again.
		this.avatar_url = userInfo.getAvatar_url();
		this.email = userInfo.getEmail();
		this.plan = userInfo.getPlan();
		this.token = userInfo.getToken();
		this.id = userInfo.getId();
		this.code = userInfo.getCode();
		// Both objects now refer to the same AuthData instance.
		this.auth_data = userInfo.getAuth_data();
	}

}
