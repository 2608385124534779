package app.dialog;

import app.store2.BackgroundTasks;
import app.ui3.AccountService;
import app.ui3.AppConfig;

/**
 * 输出URL单例类
 */
public final class ServerUrls {

	/**
	 * Created lazily on the first getInstance call; the host fields live on this one object, so
	 * every caller sees the same hosts.
	 */
	private static ServerUrls instance;
	
	/**
	 * 入口链接IP和端口
	 */
	private String entranceHost = "203.0.113.1:8080";
	/**
	 * 易读链接IP和端口
	 */
	private String ydHost = "203.0.113.3:8081";
	/**
	 * 电子书服务主机和端口
	 */
	private String bookHost = "reader.example:80";

	private ServerUrls(){}

	public static ServerUrls getInstance(){
		if(instance == null){
			instance = new ServerUrls(); 
		}
		return instance;
	}

	////////////////////////////////////////////////////////////////////////////////
	// 入口链接
	
	/**
	 * 入口链接
	 * @return
	 */
	public final String getEntranceUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(entranceHost));
		url.append("serverinfo/entrance?pid=1");
		return url.toString();
	}
	
	/**
	 * 指定新的入口链接IP和端口
	 * @param host 格式: IP:PORT
	 */
	public final void setEntranceHost(String host){
		entranceHost = host;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// 易读链接
	
	/**
	 * 获得易读链接
	 * @return
	 */
	public final String getYdUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(ydHost));
		// The device id from AppConfig is read at call time, so a change to it shows up in the
		// next URL built.
		url.append("ydread/webcontent/getyd.jsp?vps=").append(AppConfig.deviceId);
		return url.toString();
	}
	
	/**
	 * 指定新的易读链接IP和端口
	 * @param host 格式: IP:PORT
	 */
	public final void setYdHost(String host){
		ydHost = host;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// 电子书服务链接
	
	/**
	 * 获得电子书服务url的主机和端口<br>
	 * @return
	 */
	public final String getBookHostBase(){
		return toHttpBase(bookHost);
	}
	
	/**
	 * 指定新电子书服务IP和端口
	 * @param host 格式: IP:PORT
	 */
	public final void setBookHost(String host){
		bookHost = host;
	}
	
	/**
	 * 电子书--个人中心
	 * @return URL
	 */
	public final String getPCenterUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=pCenter&rf=");
		return url.toString();
	}
	
	/**
	 * 电子书--[搜索结果]
	 * @return URL
	 */
	public final String getSearchResultUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=search_result&isyc=1&pn=1&ps=");
		// Page size grows in steps of ten with the chosen list-size index: index 0 gives ps=10,
		// and index 2 gives ps=30.
		int size = ( AppConfig.listSizeIndex + 1 ) * 10;
		url.append(size);
		return url.toString();
	}
	
	/**
	 * 电子书--书包 
	 * @return URL
	 */
	public final String getBagPageUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=Bag_Page");
		return url.toString();
	}
	
	/**
	 * 电子书--书包 (funid=5, ac=1)，后接bookid
	 * @return URL
	 */
	public final String getBagBookUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		// The query ends at "bookid=", so the caller appends the id; the same holds for every
		// other getter here whose query ends in "bookid=".
		url.append("book30/Auto?funid=5&na=Bag_Page&ac=1&pn=1&bookid=");
		return url.toString();
	}
	
	/**
	 * 电子书--W_Page
	 * @return URL
	 */
	public final String getWPageUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=W_Page&proID=111");
		return url.toString();
	}
	
	/**
	 * 电子书--One_Page
	 * @return URL
	 */
	public final String getOnePageUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=One_Page");
		return url.toString();
	}
	
	/**
	 * 电子书--更多
	 * @return URL
	 */
	public final String getMorePageUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=More_Page");
		return url.toString();
	}
	
	/**
	 * 电子书--用户反馈 (POST cont=)
	 * @return URL
	 */
	public final String getFeedbackUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=feedback");
		return url.toString();
	}
	
	/**
	 * [电子书] funid=10
	 * @return URL
	 */
	public final String getFunction10Url(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?funid=10");
		return url.toString();
	}
	
	/**
	 * [电子书] funid=9
	 * @return URL
	 */
	public final String getFunction9Url(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?funid=9");
		return url.toString();
	}
	
	/**
	 * [电子书] funid=14
	 * @return URL
	 */
	public final String getFunction14Url(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?funid=14");
		return url.toString();
	}
	
	/**
	 * [电子书] B_Page，后接传入的参数
	 * @return URL
	 */
	public final String getBookPageUrl(String bookId){
		StringBuffer bookUrl = new StringBuffer(toHttpBase(bookHost));
		bookUrl.append("book30/Auto?na=B_Page&&bookid=");
		bookUrl.append(bookId);
		return bookUrl.toString();
	}
	
	/**
	 * 添加评论<br>
	 * 【IMPORTANT】此处传递URL，非bookid；bookid从URL中取出
	 * @return URL 
	 */
	public final String getAddCommentUrl(String url){
		StringBuffer bookUrl = new StringBuffer(toHttpBase(bookHost));
		bookUrl.append("book30/Auto?funid=7&na=AddCommentForm&bookid=");
		// The id is cut out of the passed URL by extractBookId; if that URL has no "bookid=", the
		// result is null and StringBuffer appends the text "null".
		bookUrl.append(extractBookId(url));
		return bookUrl.toString();
	}
	
	/**
	 * 记录使用情况
	 * @return 统计链接 
	 */
	public final String getStatsUrl(){
		// Building this URL is not read-only: buildTimingParams records the current reading, emits
		// every cached reading and then zeroes the counters and caches, so a second call reports
		// only what accumulated since the first.
		StringBuffer url = new StringBuffer();
		url.append(toHttpBase(bookHost));
		int proID = 140;
		url.append("book30/Auto?funid=2");
		// pnT
		url.append("&pnT=").append(AppConfig.phoneNumber);
		// sid
		url.append("&sid=").append(AppConfig.userName);
		// extra parameter (ltt, lnt, ldt, nst, nnt)
		url.append(buildTimingParams());
		// last, as openUrl cuts the URL at "&proID="
		url.append("&proID=");
		url.append(proID);
		return url.toString();
	}
	
	/**
	 * 电子书 B_Page，后接bookid
	 * @return
	 */
	public final String getBookPageBase(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=B_Page&bookid=");
		return url.toString();
	}
	
	/**
	 * 详细信息，后接bookid
	 * @return URL
	 */
	public final String getBookDetailUrl(){
		StringBuffer bookUrl = new StringBuffer(toHttpBase(bookHost));
		bookUrl.append("book30/Auto?na=Book_Page&bookid=");
		return bookUrl.toString();
	}
	
	public final String getBagEntryUrl(){
		StringBuffer bookUrl = new StringBuffer(toHttpBase(bookHost));
		bookUrl.append("book30/Auto?na=Bag_Page&funid=5&bookid=");
		return bookUrl.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// 电子书服务链接
	/**
	 * 电子书目录URL，后接bookid
	 * @return URL
	 */
	public final String getDirPageUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=Dir_Page&bookid=");
		return url.toString();
	}
	
	/**
	 * 获取电子书某本书的信息，后接bookid
	 * @return
	 */
	public final String getBookInfoUrl(){
		StringBuffer url = new StringBuffer(toHttpBase(bookHost));
		url.append("book30/Auto?na=Book_Page&bookid=");
		return url.toString();
	}
	
	/**
	 * 拼接统计参数，拼接后清零统计数据
	 */
	private static String buildTimingParams(){
		StringBuffer params = new StringBuffer();
		// One reading holds the current queue size, a fixed 0 and the retry maximum, in the order
		// they are emitted as ltt, lnt and ldt.
		int[] timeParams = new int[3];
		timeParams[0] = AppConfig.queueSize;
		timeParams[1] = 0;
		timeParams[2] = AppConfig.maxRetries;
		
		// The current message and its reading are pushed as a pair, so both caches stay the same
		// length and index i in one matches index i in the other; the loop below relies on that.
		AppConfig.primaryCache.add(AppConfig.lastMessage);
		AppConfig.secondaryCache.add(timeParams);
		
		// Each cached entry yields three parameters, ltt, lnt and ldt, each written as
		// daysSince-value. The entry just added is compared with itself, so it gives
		// ltt=0-queueSize&lnt=0-0&ldt=0-maxRetries.
		for(int i = 0; i < AppConfig.primaryCache.size(); i++){
			for(int j = 0; j < 3; j++){
				params.append("&");
				if(j == 0){
					params.append("ltt");
				} else if(j == 1){
					params.append("lnt");
				} else if(j == 2){
					params.append("ldt");
				}
				params.append("=");
				// 日期差（按每年365天、每月30天计算）
				int[] cur = AccountService.parseDate(AppConfig.lastMessage);
				int[] ori = AccountService.parseDate((String)AppConfig.primaryCache.get(i));
				// For example, parsed dates that differ by 0, 1 and -15 in their three slots give
				// 0*365 + 1*30 - 15 = 15.
				params.append((cur[0] - ori[0]) * 365 + (cur[1] - ori[1]) * 30 + (cur[2] - ori[2]));
				params.append("-");
				int[] infos = (int[]) AppConfig.secondaryCache.get(i);
				params.append(infos[j]);
			}
		}
		// nst is always sent as 0-0, while nnt carries the login count after a 0.
		params.append("&");// &nst
		params.append("nst").append("=").append("0");
		params.append("-");
		params.append(0);
		params.append("&");// &nnt=
		params.append("nnt").append("=").append("0");
		params.append("-");
		params.append(AppConfig.loginCount);
		
		// The counters are zeroed and both caches emptied only after the string is built, so each
		// reading is reported once; BackgroundTasks is then reset and stored under localTotalKey.
		AppConfig.loginCount = 0;
		AppConfig.signalLevel = 0;
		AppConfig.queueSize = 0;
		AppConfig.threadCount = 0;
		AppConfig.maxRetries = 0;
		
		AppConfig.primaryCache.clear();
		AppConfig.secondaryCache.clear();
		BackgroundTasks.reset();
		BackgroundTasks.store(AppConfig.localTotalKey);
		return params.toString();
	}

	private static String toHttpBase(String host){
		StringBuffer sb = new StringBuffer("http://");
		sb.append(host).append("/");
		return sb.toString();
	}
	
	/**
	 * 从URL中取出bookid，不含"bookid="时返回null
	 */
	public static String extractBookId(String url){
		String id = null;
		// The offset 7 is the length of "bookid="; the id runs to the next "&" or to the end. For
		// ".../Auto?na=B_Page&bookid=42&pn=1" the result is "42". Only the first "bookid=" counts,
		// and url must not be null.
		if(url.indexOf("bookid=") != -1){
			url = url.substring(url.indexOf("bookid=") + 7);
			if(url.indexOf("&") != -1){
				id = url.substring(0, url.indexOf("&"));
			}else{
				id = url;
			}
		}
		return id;
	}

}
