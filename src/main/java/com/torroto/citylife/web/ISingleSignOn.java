/*
 * Declares the single-sign-on service's HTTP calls for Retrofit. A region, community, building,
 * unit and house lookup chain supplies the ids used to bind and unbind houses. The interface also
 * covers registration, verification codes, password reset and change, login, profile, banners and
 * phone-book sync. Methods returning Call send nothing until the caller executes or enqueues them;
 * those returning Observable go through the RxJava2 adapter that RetrofitManager registers and
 * send when subscribed. The Moshi converter decodes each reply either into an untyped map or into
 * the named model class.
 */
package com.torroto.citylife.web;

import com.torroto.citylife.web.model.Banner;
import com.torroto.citylife.web.model.BannerImageView;
import com.torroto.citylife.web.model.BindedCommunitiesResult;
import com.torroto.citylife.web.model.IconFontView;
import com.torroto.citylife.web.model.JsonResult;
import com.torroto.citylife.web.model.TabPage;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ISingleSignOn {
    /**
     * The trailing slash matters: Retrofit resolves each relative path such as getRegions under
     * SuperKeySSOServiceManage/, and it rejects a base URL that lacks the slash.
     */
    String BASE_URL = "https://open.vendor-services.example/SuperKeySSOServiceManage/";

    /**
     * 区域查询
     *
     * @param pid
     * @return
     */
    @GET("getRegions")
    Call<Map<String, Object>> getRegions(@Query("pid") int pid);

    /**
     * 根据区域Id 获取下面的小区列表
     *
     * @param regionId
     * @return
     */
    @GET("getCommunitys")
    Call<Map<String, Object>> getCommunitys(@Query("regionId") String regionId);

    /**
     * 绑定房产
     *
     * @param community
     * @param building
     * @param unit
     * @param house
     * @param phone
     * @param owner
     */
    @FormUrlEncoded
    @POST("bindHouse")
    Call<JsonResult> bindHouse(@Field("community") String community, @Field("building") String building, @Field("unit") String unit,
                               @Field("house") String house, @Field("phone") String phone, @Query("owner") String owner);

    /**
     * phone, password, code and reqModule travel in the form body, while nickname is appended to
     * the URL query string; a form-encoded method must keep at least one field.
     */
    @FormUrlEncoded
    @POST("register")
    Call<Map<String, Object>> register(@Field("phone") String phone, @Field("password") String password, @Query("nickname") String nickname, @Field("code") String code, @Field("reqModule") int reqModule);

    /**
     * 根据小区id获取楼栋信息
     *
     * @param community
     * @return
     */
    @GET("getBuildings")
    Call<Map<String, Object>> getBuildings(@Query("community") String community);

    /**
     * 根据小区id,楼栋id获取单元信息
     *
     * @param community
     * @param building
     * @return
     */
    @GET("getUnits")
    Call<Map<String, Object>> getUnits(@Query("community") String community, @Query("building") String building);

    /**
     * 根据小区id,楼栋id,单元id获取房产信息
     *
     * @param community
     * @param building
     * @param unit
     * @return
     */
    @GET("getHouses")
    Call<Map<String, Object>> getHouses(@Query("community") String community, @Query("building") String building, @Query("unit") String unit);


    /**
     * Looks up the region data for one community id, and the reply is left as an untyped map.
     */
    @GET("getCommunityRegionInfo")
    Call<Map<String, Object>> getCommunityRegionInfo(@Query("community") String community);

    /**
     * 获取管家电话
     */
    @GET("getHousekeeperPhone")
    Call<Map<String, Object>> getHousekeeperPhone(@Query("community") String community, @Query("phone") String phone);

    /**
     * 自动绑定房产
     */
    @GET("autoBindHouse")
    Call<Map<String, Object>> autoBindHouse(@Query("community") String community, @Query("phone") String phone);

    /**
     * All nine values go in the query string. The Java names houseId and ownerName are sent as
     * house and name, so only the annotation strings decide the wire keys.
     */
    @GET("relieveBindHouse")
    Call<Map<String, Object>> relieveBindHouse(@Query("region") String region, @Query("community") String community,
                                               @Query("building") String building, @Query("unit") String unit, @Query("house") String houseId,
                                               @Query("phone") String phone, @Query("name") String ownerName, @Query("type") int type, @Query("isDelFamily") int isDelFamily);

    /**
     * phoneNum is posted under the key phone, with flag sent as an integer form field.
     */
    @FormUrlEncoded
    @POST("getVerification")
    Call<Map<String, Object>> getVerification(@Field("phone") String phoneNum, @Field("flag") int flag);

    /**
     * 重置密码
     *
     * @param phone       手机号
     * @param code        验证码
     * @param newpassword 密码
     */
    @FormUrlEncoded
    @POST("backPwd")
    Call<Map<String, Object>> backPwd(@Field("phone") String phone, @Field("code") String code, @Field("password") String newpassword);

    /**
     * 修改密码
     *
     * @param phone
     * @param oldpassword
     * @param newpassword
     */
    @FormUrlEncoded
    @POST("updatePwd")
    Call<Map<String, Object>> updatePwd(@Field("phone") String phone, @Field("password") String oldpassword, @Field("newpassword") String newpassword);

    /**
     * Takes the same five form fields as ssologin below but posts them to a different path; the
     * Observable sends when subscribed.
     */
    @FormUrlEncoded
    @POST("ssoioslogin")
    Observable<Map<String, Object>> ssoioslogin(@Field("phone") String phone, @Field("password") String password, @Field("ip") String ip, @Field("reqModule") int reqModule, @Field("id") String id);

    @FormUrlEncoded
    @POST("ssologin")
    Observable<Map<String, Object>> ssologin(@Field("phone") String phone, @Field("password") String password, @Field("ip") String ip, @Field("reqModule") int reqModule, @Field("id") String id);

    /**
     * The profile image is posted as a Base64 string in the headportrait field, while the nickname
     * rides in the query as nickName; the reply is decoded into JsonResult.
     */
    @FormUrlEncoded
    @POST("updateLoginPersonelInfo")
    Call<JsonResult> updateLoginPersonelInfo(@Field("phone") String phone, @Query("nickName") String nickname, @Field("headportrait") String base64);

    @FormUrlEncoded
    @POST("getHeadPortrait")
    Observable<Map<String, Object>> getHeadPortrait(@Field("phone") String phone);

    /**
     * Each banner call takes the community id and a long version. The type argument of Banner
     * tells Moshi how to read the items: IconFontView here, TabPage for getBanner2, and
     * BannerImageView for the image banners.
     */
    @GET("getBanner1")
    Observable<Banner<IconFontView>> getBanner1(@Query("community") String community, @Query("version") long version);

    @GET("getBanner2")
    Observable<Banner<TabPage>> getBanner2(@Query("community") String community, @Query("version") long version);

    @GET("getBanner3")
    Observable<Banner<BannerImageView>> getBanner3(@Query("community") String community, @Query("version") long version);

    @GET("getBanner4")
    Observable<Banner<IconFontView>> getBanner4(@Query("community") String community, @Query("version") long version);

    @GET("getBanner5")
    Observable<Banner<IconFontView>> getBanner5(@Query("community") String community, @Query("version") long version);

    @GET("getCityGGBanner")
    Observable<Banner<BannerImageView>> getCityGGBanner(@Query("community") String community, @Query("version") long version);

    @GET("getCityZJGGBanner")
    Observable<Banner<BannerImageView>> getCityZJGGBanner(@Query("community") String community, @Query("version") long version);

    @GET("getCityZXBanner")
    Observable<Banner<IconFontView>> getCityZXBanner(@Query("community") String community, @Query("version") long version);

    /**
     * Decodes the reply into BindedCommunitiesResult rather than into a map.
     */
    @FormUrlEncoded
    @POST("getBindCommunitys")
    Observable<BindedCommunitiesResult> getBindCommunitys(@Field("phone") String phone);

    /**
     * 通讯录
     */
    @FormUrlEncoded
    @POST("uploadPhoneBook")
    Call<Map<String, Object>> uploadVCards(@Field("phone") String phone, @Field("version") long version, @Field("phoneBook") String phoneBook);

    /**
     * Counterpart to uploadVCards. This is a GET keyed by phone and version, whereas the upload
     * posts the book itself as a form string.
     */
    @GET("downPhoneBook")
    Call<Map<String, Object>> downloadVCards(@Query("phone") String phone, @Query("version") long version);

    /**
     * failure is declared first, so its ordinal is 0 and success is 1; name() yields the lowercase
     * constant text.
     */
    enum Result {
        failure,
        success
    }
}
