/*
 * Carries credentials as the JSON body of RequestApi.login, and the constructor's login argument
 * goes out under the "email" key.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginApi {
    public LoginApi(String login, String password) {
        this.email = login;
        this.password = password;
    }

    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("password")
    private String password;
}
