/*
 * Hosts three tabs in one container. Each fragment is created on its first selection and
 * afterwards only hidden or shown, so it keeps its state while the activity lives. Tab 0 is the
 * chat list; tabs 1 and 2 are web pages for MESSAGE_DYNAMIC and TELL_DYNAMIC. The chat tab's label
 * carries the unread count that SqliteOpen.selectNum returns for the user code stored in userinfo.
 * That count is recomputed on resume, after refreshMsgUI and after updateIsRead, and showBottom
 * and hideBottom let callers toggle the tab bar.
 */
package com.bravetor.kiden.chat;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bravetor.kiden.R;
import com.bravetor.kiden.fragment.ChatFragment;
import com.bravetor.kiden.fragment.RemindWebviewFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;

/**
 * 魔约: chats (ChatFragment) and the message/notice pages (RemindWebviewFragment), switched by the bottom tabs.
 */
public class RemindChatActivity extends FragmentActivity implements View.OnClickListener {
    // unread comment count from the page that opened this screen (extra unReadMsg)
    public static String unreadCM = "0";
    /**
     * Index i of tabs pairs with index i of tabViews; an entry stays null until its tab is first
     * shown.
     */
    private Fragment[] tabs = new Fragment[3];
    private TextView[] tabViews = new TextView[3];
    private View bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_chat);
        String unReadMsg = getIntent().getStringExtra("unReadMsg");
        // Overwritten only when the extra is present; otherwise the static value from an earlier
        // launch stays.
        if (unReadMsg != null) {
            unreadCM = unReadMsg;
        }
        bottom = findViewById(R.id.remind_bottom);
        tabViews[0] = (TextView) findViewById(R.id.remind_tab_chat);
        tabViews[1] = (TextView) findViewById(R.id.remind_tab_message);
        tabViews[2] = (TextView) findViewById(R.id.remind_tab_tell);
        for (TextView tv : tabViews) {
            tv.setOnClickListener(this);
        }
        // tabViews must be filled before this call, because showTab colours every label and
        // creates the chat fragment first.
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refalshUI("usercode");
    }

    @Override
    public void onClick(View v) {
        // Matched by reference, so only the three stored label views switch tabs.
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] == v) {
                showTab(i);
            }
        }
    }

    private void showTab(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null) {
                ft.hide(tabs[i]);
            }
            // The selected label turns orange (ARGB 0xFFFF6600) and the others grey (0xFF666666).
            tabViews[i].setTextColor(i == position ? 0xFFFF6600 : 0xFF666666);
        }
        if (tabs[position] != null) {
            ft.show(tabs[position]);
        } else {
            tabs[position] = position == 0 ? new ChatFragment()
                    : new RemindWebviewFragment(position == 1 ? IServerAddress.MESSAGE_DYNAMIC : IServerAddress.TELL_DYNAMIC);
            ft.add(R.id.fl_remind, tabs[position]);
        }
        // Allowing state loss lets a switch made after the state was saved still apply, though it
        // is not kept if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 聊天页签显示未读条数，key 为 userinfo 中存放用户号的键
     */
    public void refalshUI(String key) {
        // key names the entry in the userinfo preferences, and callers here pass "usercode"; e.g.
        // 3 unread gives the label 聊天(3), and 0 gives plain 聊天.
        long num = SqliteOpen.selectNum(this, SpUtils.get(this, "userinfo", key));
        tabViews[0].setText(num > 0 ? "聊天(" + num + ")" : "聊天");
    }

    /**
     * 收到评论消息或下拉刷新：刷新聊天列表、未读数和消息网页
     */
    public void refreshMsgUI() {
        // A null view means the fragment has not built its view yet, so it is skipped instead of
        // updated.
        if (tabs[0] != null && tabs[0].getView() != null) {
            ((ChatFragment) tabs[0]).updateUncernedNum();
        }
        // Starts at 1 because only tabs 1 and 2 are RemindWebviewFragment; casting tab 0 that way
        // would fail.
        for (int i = 1; i < tabs.length; i++) {
            if (tabs[i] != null && tabs[i].getView() != null) {
                ((RemindWebviewFragment) tabs[i]).msgNotify();
            }
        }
        refalshUI("usercode");
    }

    public void updateIsRead(String toUser) {
        SQLiteDatabase db = SqliteOpen.openDatabase(getApplicationContext());
        try {
            // Marks every message sent to or from this user, in either direction; a failing
            // statement is only logged, and the label is refreshed regardless.
            String sql = "update gx_message set isRead ='0' where toUser=? or fromUser=?";
            db.execSQL(sql, new Object[]{toUser, toUser});
        } catch (Exception e) {
            Log.e("exception", "RemindChatActivity.updateIsRead" + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        refalshUI("usercode");
    }

    public void showBottom() {
        bottom.setVisibility(View.VISIBLE);
    }

    public void hideBottom() {
        bottom.setVisibility(View.GONE);
    }
}
