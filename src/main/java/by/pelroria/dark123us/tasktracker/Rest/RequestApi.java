/*
 * Declares the Retrofit endpoints of the task-tracker server as RxJava Single or Observable calls.
 * Bodies are the *Api classes serialized by Gson. Most replies come wrapped in retrofit2.Response,
 * so callers read the HTTP status themselves. A task's status, template values and comment all
 * change through PATCH on /task/{pk}, and only the body class sent tells these calls apart.
 */
package by.pelroria.dark123us.tasktracker.Rest;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RequestApi {

    @POST("/rest-auth/login/")
    Single<Response<ResponseApi>> login(@Body LoginApi loginApi);

    @GET("/details/")
    Single<Response<DetailsApi>> details();

    @PATCH("/profile/{pkProfile}")
    Single<Response<TaskApi>> profileUpdate(@Path(value = "pkProfile") long pkProfile,
                                            @Body ProfileApi profileApi);

    @POST("/photoupload/")
    Single<Response<ResponseApi>> photo(@Body PhotoApi photoApi);

    @GET("/statuses/")
    Single<Response<StatusApi>> statuses();

    /**
     * Because of encoded = true, dateRange goes into the query as given, so the caller must pass
     * it already URL-encoded.
     */
    @GET("/ts_inr/?ver=true")
    Single<Response<List<TaskVerApi>>> tasksVer(@Query(value = "dt__range", encoded = true) String dateRange);

    @GET("/task/{pk}")
    Observable<Response<TaskApi>> task(@Path(value = "pk") long pk);

    @PATCH("/task/{pk}")
    Single<Response<TaskApi>> template(@Path(value = "pk") long pk, @Body TaskTemplateApi templateApi);

    @PATCH("/task/{pk}")
    Single<Response<TaskApi>> statusGo(@Path(value = "pk") long pk, @Body StatusApi.Go statusGo);
    @PATCH("/task/{pk}")
    Single<Response<TaskApi>> statusStart(@Path(value = "pk") long pk, @Body StatusApi.Start statusStart);
    @PATCH("/task/{pk}")
    Single<Response<TaskApi>> statusEnd(@Path(value = "pk") long pk, @Body StatusApi.End statusEnd);
    @PATCH("/task/{pk}")
    Single<Response<TaskApi>> comment(@Path(value = "pk") long pk, @Body TaskCommentApi comment);

    @POST("/task/")
    Single<Response<TaskApi>> newtask(@Body NewTaskApi newTaskApi);

    @GET("/company/")
    Single<Response<List<CompanyApi>>> company();

    @Streaming
    @GET
    Observable<Response<ResponseBody>> downloadPhoto(@Url String url);

    @GET("https://play.google.com/store/apps/details?")
    Single<ResponseBody> getVersion(@Query("id") String condition);
}
