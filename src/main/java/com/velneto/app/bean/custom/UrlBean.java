/*
 * Builds full service URLs by joining a base domain with relative paths from the url.properties
 * asset. The private constructor loads that file once and reads its Domain entry. getInstance
 * creates the one shared instance on its first call, so an Android context must be available
 * through AppContext by then. Most getters append one stored path to the domain, while the push,
 * activity-detail and exam getters first fill numbered placeholders with MessageFormat.
 */
package com.velneto.app.bean.custom;

import com.velneto.app.param.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Properties;

public class UrlBean {

	/**
	 * Holds every key of url.properties and stays empty if loading the asset fails; each plain
	 * getter then returns the text "nullnull".
	 */
	private Properties properties = new Properties();
	
	private static UrlBean urlBean;
	
	/**
	 * Prefix of every returned URL; a later setDomain call changes every URL built afterwards.
	 */
	private String Domain;
	
	/**
	 * 加载服务路径配置文件
	 */
	private UrlBean() {
		try {
			// Properties.load(InputStream) reads the file as ISO-8859-1, so non-Latin characters
			// in values must be written as unicode escapes.
			InputStream in = AppContext.getContext().getResources().getAssets().open("url.properties");
			properties.load(in);
			in.close();
			setDomain(properties.getProperty("Domain"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UrlBean getInstance(){
		if(urlBean == null){
			urlBean = new UrlBean();
		}
		return urlBean;
	}
	
	public String checkVersionUpdate_GET() {
		// If a key is absent, getProperty returns null and concatenation appends the text "null",
		// so a domain "D" gives "Dnull".
		String url = properties.getProperty("checkUpdate");
		return getDomain() + url;
	}

	public String loginDeviceInfo_POST() {
		String url = properties.getProperty("addLoginDevice");
		return getDomain() + url;
	}

	public String getLoginDynamicPassword_GET() {
		String url = properties.getProperty("getLoginDynamicPassword");
		return getDomain() + url;
	}

	public String loginByVerificationCode_GET() {
		String url = properties.getProperty("loginByVerificationCode");
		return getDomain() + url;
	}

	public String oauth_GET() {
		String url = properties.getProperty("oauth");
		return getDomain() + url;
	}

	public String getUser_GET() {
		String url = properties.getProperty("getUser");
		return getDomain() + url;
	}

	public String getApps_GET() {
		String url = properties.getProperty("getApps");
		return getDomain() + url;
	}

	public String getMsgMenuList_GET() {
		String url = properties.getProperty("msgMenuList");
		return getDomain() + url;
	}

	public String msgList_GET() {
		String url = properties.getProperty("msgList");
		return getDomain() + url;
	}

	public String msgItem_GET() {
		String url = properties.getProperty("msgItem");
		return getDomain() + url;
	}

	public String updateNotificationStatus_POST() {
		String url = properties.getProperty("updateNotificationStatus");
		return getDomain() + url;
	}

	public String getAvailable_GET(){
		String url = properties.getProperty("getAvailable");
		return getDomain() + url;
	}

	public String getSysConfig_GET(){
		String url = properties.getProperty("getSysConfig");
		return getDomain() + url;
	}

	public String feedback_POST(){
		String url = properties.getProperty("feedback");
		return getDomain() + url;
	}

	/**
	 * 获取推送服务注册接口
	 * @param  registrationID 注册id
	 * @param type 设备类别
	 * @param appId 应用id
	 */
	public String PushService_RegisterDevice_POST(String registrationID, String type, String appId){
		String url = properties.getProperty("PushService_RegisterDevice");
		// The arguments fill {0}, {1} and {2} in that order; MessageFormat treats single quotes in
		// the pattern as quoting.
		url = MessageFormat.format(url, registrationID, type, appId);
		return getDomain() + url;
	}

	/**
	 * 获取推送服务取消注册接口
	 * @param  registrationID 取消注册id
	 * @param type 设备类别
	 * @param appId 应用id
	 */
	public String PushService_unRegisterDevice_POST(String registrationID, String type, String appId){
		String url = properties.getProperty("PushService_UnRegisterDevice");
		url = MessageFormat.format(url, registrationID, type, appId);
		return getDomain() + url;
	}

	public String appOauth_POST(){
		String url = properties.getProperty("appOauth");
		return getDomain() + url;
	}

	public String advertise_POST(){
		String url = properties.getProperty("advertise");
		return getDomain() + url;
	}

	public String uploadImg_POST(){
		String url = properties.getProperty("uploadImg");
		return getDomain() + url;
	}

	public String getDomain() {
		return Domain;
	}

	public void setDomain(String domain) {
		Domain = domain;
	}

    public String activityList_GET(){
		String url = properties.getProperty("activityList");
		return getDomain()+url;
    }

    /**
     * Only type is URL-encoded here; msgId goes into {0} as given.
     */
    public String activityDetail(String msgId,String type){
		String url = properties.getProperty("activityDetail");
		try {
			// URLEncoder uses form encoding, so a type of "a b&c" becomes "a+b%26c" before it
			// replaces {1}.
			url=MessageFormat.format(url,msgId,URLEncoder.encode(type,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			// If this branch is taken, url is still the unformatted pattern, placeholders
			// included.
			e.printStackTrace();
		}
		return getDomain()+url;
	}
	
	public String advertiseClickAd_GET(){
		String url = properties.getProperty("advertiseClickAd");
		return getDomain()+url;
	}
		
	//考试项目部分
	public String getExamDownloadURL(String appId){
		String url=properties.getProperty("examDownloadURL");
		// appId fills both {0} and {1}: a pattern such as "/exam/{0}/{1}.zip" with appId "a1"
		// yields the domain plus "/exam/a1/a1.zip".
		return getDomain()+MessageFormat.format(url,appId,appId);
	}

	public String getOldNews_Url(){
		String url=properties.getProperty("oldnews_url");
		return getDomain()+url;
	}

	public String getPersion_Url(){
		String url = properties.getProperty("persion_url");
		return getDomain()+url;
    }

	public String tab_news(){
		String url = properties.getProperty("tab_news");
		return getDomain()+url;
	}

	public String tab_activity(){
		String url = properties.getProperty("tab_activity");
		return getDomain()+url;
	}
	
	public String tab_app(){
		String url = properties.getProperty("tab_app");
		return getDomain()+url;
	}

	public String tab_notice(){
		String url = properties.getProperty("tab_notice");
		return getDomain()+url;
	}

	public String minePersion(){
		String url = properties.getProperty("persion");
		return getDomain()+url;
	}
}
