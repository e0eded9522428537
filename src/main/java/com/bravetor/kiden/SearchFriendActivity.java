/*
 * Filters the current user's friend list as text is typed and opens a chat with the chosen friend.
 * Each text change rebuilds searchList from the friends whose name contains the typed text,
 * creates the adapter once and refreshes it, and hides the list when the text is empty. Tapping a
 * result starts ChatActivity with the FriendBean as the serializable "friend" extra, unless that
 * entry is the user's own account. The clear icon empties the field.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private EditText mSearchText;
    private ListView mListView;
    private FriendListAdapter mAdapter;
    /**
     * The same list object is cleared and refilled on each change and is indexed directly in
     * onItemClick, so tap positions match what the adapter shows.
     */
    private List<FriendBean> searchList;
    private ImageView mSearchTextClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        initView();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.search_friend_listview);
        mSearchText = (EditText) findViewById(R.id.edit_search_friend);
        mSearchTextClear = (ImageView) findViewById(R.id.edit_search_friend_clear);

        mListView.setOnItemClickListener(this);
        mSearchTextClear.setOnClickListener(this);

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default keyboard handling.
                return false;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mListView.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the clear icon's space in the layout.
                    mSearchTextClear.setVisibility(View.INVISIBLE);
                } else {
                    mSearchTextClear.setVisibility(View.VISIBLE);
                    String keyword = s.toString();
                    List<FriendBean> friendList = UserBean.getUser(getApplicationContext()).getFriendList();
                    if (searchList == null) searchList = new ArrayList<FriendBean>();
                    else searchList.clear();
                    for (FriendBean f : friendList) {
                        // Case-sensitive substring match, e.g. "an" matches "Dan" but not "Andy".
                        if (f.getName().contains(keyword)) searchList.add(f);
                    }
                    // The adapter is built once around searchList; later changes only call update.
                    if (mAdapter == null) {
                        mAdapter = new FriendListAdapter(SearchFriendActivity.this, searchList, true);
                        mListView.setAdapter(mAdapter);
                    }
                    mAdapter.update(searchList);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_search_friend_clear) {
            // Setting empty text fires onTextChanged with length 0, which is what hides the result
            // list.
            mSearchText.setText("");
            mSearchText.setFocusable(true);
            mSearchTextClear.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendBean friend = searchList.get(position);
        // Selecting one's own account does nothing, so no chat is opened with oneself.
        if(friend.getAccount().equals(UserBean.getUser(getApplicationContext()).getUserCode())) return;
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("friend", friend);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
