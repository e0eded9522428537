package com.bravetor.kiden.utils;

import java.util.HashMap;

/**
 * Shared, mutable endpoint settings. The fields are public and non-final, so any code can reassign
 * them at runtime.
 */
public class IServerAddress {
    public static String SERVER_ADDRESS = System.getProperty("kiden.SERVER_ADDRESS", "http://m.app-server.example");

    public static String VERSION_TXT = System.getProperty("kiden.VERSION_TXT", "https://m.app-server.example/version.txt");

    /**
     * The socket IP and port are used as a pair.
     */
    public static String SOCKET_IP = System.getProperty("kiden.SOCKET_IP", "203.0.113.10");  //服务器socket地址	String
    public static int SOCKET_PORT = Integer.getInteger("kiden.SOCKET_PORT", 4528);  //服务器端口	Int

    /**
     * The derived URLs below are joined once, when the class loads. Reassigning SERVER_ADDRESS
     * later leaves them pointing at the old host.
     */
    public static String CHAT_SERVER_BG = SERVER_ADDRESS;
    /**
     * GROUP_MEMBER, ON_LINE_USER and CHAT_SERVER all resolve to the same userinfo.ashx URL.
     */
    public static String GROUP_MEMBER = SERVER_ADDRESS + "/ashx/makefriends/userinfo.ashx";
    public static String SPLASH_HTML = SERVER_ADDRESS + "/Index/animation.html";  //启动页	String
    public static String MAIN_RENTER_CAR = SERVER_ADDRESS + "/Index/Index.html";  //首页租车	String
    public static String MAIN_MYSELF =SERVER_ADDRESS + "/usercenter/personalcenter.html";  //个人中心	String
    public static String MAKE_FRIEND_LIFE =SERVER_ADDRESS + "/Friends/dynamic.html";  //好友圈动态	String
    public static String MESSAGE_DYNAMIC =SERVER_ADDRESS + "/Friends/sysnotice.html";  //好友圈消息（动态）	String
    public static String TELL_DYNAMIC =SERVER_ADDRESS + "/Friends/message.html";
    public static String DOWNLOAD_APK = "https://www.partner-site.example/tayoimg/update/zonteshare/";//apk地址
    public static String MAIN_BUY_CAR = SERVER_ADDRESS + "/shopmall/index.html";  //首页购车	String
    public static String MAIN_SECONDHAND_CAR = SERVER_ADDRESS + "/shcar/shcar-index.html";  //首页二手车	String
    public static String MAKE_FRIEND = SERVER_ADDRESS + "/Friends/friendslist.html";  //交友页	String
    public static String LOGIN_HTML =SERVER_ADDRESS + "/sharemoto/login.html";  //登录web网页	String
    public static String LOGIN_ASHX  =SERVER_ADDRESS + "/ashx/usercenter/PublicUserInfo.ashx";  //登录接口	String
    public static String ON_LINE_USER  = SERVER_ADDRESS+"/ashx/makefriends/userinfo.ashx";  //在线好友	String
    public static String IMG_PATH = "https://www.partner-site.example/tayoimg/KD/";  //用户照片	String
    public static String DONGTAI_PATH = SERVER_ADDRESS+"/rbook/dongtai.ashx";  //动态	String
    public static String HEAD_IMG_PATH = System.getProperty("kiden.HEAD_IMG_PATH", "https://www.partner-site.example/Tayoimg/TsEip/TsEipAnnex/FeedAnnex/");  //头像	String
    public static String CHAT_SERVER = SERVER_ADDRESS + "/ashx/makefriends/userinfo.ashx";  //聊天	String

    public static String IMAGEPATH = System.getProperty("kiden.IMAGEPATH", "https://www.image-host.example/tayoimg/");
    public static String JS_CALL_NATIVE = "tykd201701";
    //上传图片路径
    public static final String uploadURLString = "https://m.partner-site.example/ashx/transport/uploadpic.ashx";

    /**
     * These static flags start false in each new process. They are kept only in memory, so they
     * are lost when the process ends.
     */
    public static boolean remindBack = false, // 从个人中心返回 刷新新消息
                                refreshdataBack = false, // 从发布动态返回 刷新数据
                                updateShowNum = false, // 从详情、评论、给赞 返回 刷新新点赞、评论
                                updateDynamic = false, // 修改动态成功，返回刷新
                                isIntenetCanUsea=false, //获取联网系统是否可用
                                isPulledBlack=false,// 是否双方拉黑 默认否
                                isVideoRunning= false;//视频界面是否工作

    public static boolean isDeleteLocalStorage= false;// web端登录状态是否一致 默认一致


    public static String WX_App_ID = "YOUR_WX_APP_ID";


    /**
     * Plain HashMap shared through a static field. Access from more than one thread needs outside
     * locking.
     */
    public static HashMap<Integer, HashMap<String, Object>> map = new HashMap<>();

    /**
     * Whether a page is the app's own: its host is the host of one of the server settings (SERVER_ADDRESS,
     * VERSION_TXT, IMAGEPATH, HEAD_IMG_PATH, either NetUrlConfig.ServerUrl). The WebViews that carry the JS
     * bridge load only these pages in place, and hand stored logins and tokens only to them.
     */
    public static boolean isServerPage(String url) {
        String host = url == null ? null : android.net.Uri.parse(url).getHost();
        for (String server : new String[]{SERVER_ADDRESS, VERSION_TXT, IMAGEPATH, HEAD_IMG_PATH,
                NetUrlConfig.ServerUrl, com.bravetor.kiden.config.NetUrlConfig.ServerUrl}) {
            if (host != null && host.equalsIgnoreCase(android.net.Uri.parse(server).getHost())) {
                return true;
            }
        }
        return false;
    }

}
