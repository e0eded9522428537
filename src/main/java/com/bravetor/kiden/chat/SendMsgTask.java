/*
 * Posts a comment or a reply to DONGTAI_PATH off the main thread and reports the outcome to a
 * handler. Mentions are resolved before sending: each name picked in AttentionListActivity is
 * paired with the code at the same index of atCodes. Only mentions still present in the text
 * become links and join atSome. When atCodes is given, both lists are emptied afterwards, so one
 * task consumes the current selection.
 */
package com.bravetor.kiden.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 发表评论(method=comment，评论动态Uid)或回复评论(method=cmcomment，回复byUsercode的评论cmid)，
 * 图片/语音为 /KD/Friend/ 下已上传的文件名。服务器返回 {"result":"1"} 时 handler 收到 201，否则 301。
 */
public class SendMsgTask extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private Handler _handler;
    private String content, byUsercode, uid, picPath, voiceName, method, cmid;
    private List<String> atCodes;

    public SendMsgTask(Context context, Handler handler, String content, String byUsercode, String uid,
                       String picPath, String voiceName, List<String> atCodes, String method, String cmid) {
        this.mContext = context;
        this._handler = handler;
        this.content = content;
        this.byUsercode = byUsercode;
        this.uid = uid;
        // A null picture or voice name becomes "", so the field is still sent, with an empty
        // value.
        this.picPath = picPath == null ? "" : picPath;
        this.voiceName = voiceName == null ? "" : voiceName;
        this.atCodes = atCodes;
        this.method = method;
        this.cmid = cmid;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String atSome = "";
        // 被@的人：内容中含"@名字"的才算，名字换成链接（同 SaveWbNewsTask，编号按js字符串和带引号的onclick属性转义，名字按HTML转义）
        if (atCodes != null) {
            for (int i = 0; i < atCodes.size(); i++) {
                // Relies on selectPersonName being index-aligned with atCodes.
                String name = "@" + AttentionListActivity.selectPersonName.get(i);
                if (content.contains(name)) {
                    // Codes are joined with ';', e.g. codes A1 and B2 whose mentions are both
                    // still in the text give atSome "A1;B2"; a mention deleted from the text is
                    // skipped.
                    atSome += (atSome.length() > 0 ? ";" : "") + atCodes.get(i);
                    // replace swaps every occurrence, so a name mentioned twice becomes two links,
                    // while its code appears once in atSome.
                    content = content.replace(name, "<a href=javascript:void(0)  onclick=\"jump('" + TextUtils.htmlEncode(atCodes.get(i).replace("\\", "\\\\").replace("'", "\\'")) + "')\">" + TextUtils.htmlEncode(name) + "</a>");
                }
            }
            AttentionListActivity.selectPersonName.clear();
            atCodes.clear();
        }
        List<BasicNameValuePair> para = new ArrayList<BasicNameValuePair>();
        para.add(new BasicNameValuePair("method", method));
        para.add(new BasicNameValuePair("usercode", UserBean.getUser(mContext).getUserCode()));
        para.add(new BasicNameValuePair("byUsercode", byUsercode));
        para.add(new BasicNameValuePair("Uid", uid));
        para.add(new BasicNameValuePair("cmid", cmid));
        para.add(new BasicNameValuePair("Comment", content));
        para.add(new BasicNameValuePair("PicturePath", picPath));
        para.add(new BasicNameValuePair("VoicePath", voiceName));
        para.add(new BasicNameValuePair("atSome", atSome));
        // A blocking call that returns "" on any failure, which the parse in onPostExecute treats
        // as a failed post.
        return HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, para);
    }

    @Override
    protected void onPostExecute(String result) {
        boolean ok = false;
        try {
            // Any parse error, a missing key or any other value counts as failure, e.g.
            // {"result":"0"} and an empty body both give 301.
            ok = "1".equals(new JSONObject(result).getString("result"));
        } catch (Exception e) {
        }
        _handler.sendEmptyMessage(ok ? 201 : 301);
    }
}
