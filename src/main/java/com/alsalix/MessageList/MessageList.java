/*
 * Shows a paged list of messages for the user and type given in the launching intent, fetched as
 * JSON over HTTP with OkHttp. doGet parses each page on an OkHttp thread, then appends it to
 * messageBeans on the UI thread, creating the adapter once and afterwards only notifying it.
 * Pull-to-refresh resets page, list and adapter, while load-more increments page; both fire after
 * a two-second delay. The first data response also installs the list listeners, including
 * swipe-to-delete for types other than "1", which posts a delete and removes the row when the
 * server answers errno 0. Tapping a row opens its view URL in Snippet.
 */
package com.alsalix.MessageList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalix.AiTaiDa.R;
import com.alsalix.openIntent.OpenIntent;
import com.alsalix.openIntent.Snippet;

import edu.swu.pulltorefreshswipemenulistview.library.PullToRefreshSwipeMenuListView;
import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnSwipeListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;
import edu.swu.pulltorefreshswipemenulistview.library.util.RefreshTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends Activity implements IXListViewListener ,View.OnClickListener {

    /**
     * Null until the first page arrives; onRefresh nulls it again so the next response builds a
     * fresh adapter over the new list.
     */
    private MessageAdapter messageAdapter;
    private MessageBean MessageBeans;
    private List<MessageBean> mBeans;

    /**
     * Every page loaded so far, in display order; row taps and deletes index into it.
     */
    private List<MessageBean> messageBeans = new ArrayList<MessageBean>();
    private String title;
    private String userId;
    private String typeId;
    private Dialog mWeiboDialog;
    /**
     * Stays false until the list listeners and swipe menu are installed; onRefresh also sets it
     * true, so that setup happens once per activity.
     */
    private Boolean isLoadFlag = false;
    /**
     * One-based page number appended to each request; reset to 1 on refresh.
     */
    private int page = 1;
    /**
     * The server's nums count, overwritten by each response and reduced by one per successful
     * delete; it decides whether load-more stays enabled.
     */
    private int total = 0;
    /**
     * When total is 6 or fewer, the load-more footer is switched off.
     */
    private int limit =6;
    private ImageView iv_no_data;
    private TextView message_title;
    private TextView go_back;
    /**
     * Requests append path segments to this base, e.g. userId u1, typeId 2 and page 3 give base +
     * "/userId/u1/typeId/2/page/3".
     */
    private static String URL = "http://messages.example/Home/Message/getMessageList/";
    /**
     * Target of the swipe-delete POST form carrying messageId, userId and type=delete.
     */
    private static String delURL = "http://messages.example/Home/Message/setMessageStatus/";
    private AppAdapter mAdapter;
    private PullToRefreshSwipeMenuListView mListView;
    private List<ApplicationInfo> mAppList;
    private Handler mHandler;
    /**
     * Static, so list and delete calls from every instance share one client.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);
        Intent intent = this.getIntent();
        // title, userId and typeId come from the launching intent; typeId must not be null because
        // the first data response calls typeId.equals.
        title = intent.getStringExtra(OpenIntent.extraTitle);
        userId = intent.getStringExtra("userId");
        typeId = intent.getStringExtra("typeId");
        message_title = findViewById(R.id.message_title);
        go_back = findViewById(R.id.go_back);
        iv_no_data = findViewById(R.id.iv_no_data);
        message_title.setText(title);
        go_back.setOnClickListener(this);
        mAppList = getPackageManager().getInstalledApplications(0);
        mListView = findViewById(R.id.listView);
        // Created on the main thread, so the delayed refresh and load-more runnables run there.
        mHandler = new Handler();
        // Without a connected WiFi or mobile network no request is sent; the empty-state image
        // shows and a toast reports the missing connection.
        if(isNetworkAvailable(this)) {
            doGet(URL+"/userId/"+userId+"/typeId/"+typeId+"/page/"+page);
        }
        else{
            iv_no_data.setVisibility(View.VISIBLE);
            Toast.makeText(this,"无法连接网络",1000).show();
        }

    }

    /**
     * Passes the last saved refresh time to the list view and stops both the refresh and load-more
     * indicators; doGet calls it on success, on errno -1 and on failure.
     */
    private void onLoad() {
        mListView.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }


    @Override
    public void onRefresh() {
        // After two seconds, stamps the refresh time, drops the loaded rows and the adapter, and
        // refetches page 1.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The saved MM-dd HH:mm string in the default locale is what onLoad later hands to
                // the list view.
                SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                RefreshTime.setRefreshTime(getApplicationContext(),df.format(new Date()));
                //refresh data here
                isLoadFlag = true;
                // Adapter and list are reset together: the old adapter was built over the old
                // list, so the next response must create a new adapter over the new one.
                messageAdapter = null;
                messageBeans = new ArrayList<MessageBean>();
                page=1;
                doGet(URL+"/userId/"+userId+"/typeId/"+typeId+"/page/"+page);

            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {

        // Moves to the next page after two seconds; the response appends to messageBeans, so the
        // rows already shown stay in place.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                page+=1;
                doGet(URL+"/userId/"+userId+"/typeId/"+typeId+"/page/"+page);
            }
        }, 2000);
    }
    /**
     * Converts density-independent pixels to pixels for this screen, e.g. 90 dp at density 2.0
     * gives 180 px; the cast truncates any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                this.finish();
                break;
        }
    }
    /**
     * Sends an asynchronous GET; its callbacks run on an OkHttp worker thread, so every view and
     * list change below is posted with runOnUiThread.
     */
    public void doGet(String url) {
        Request.Builder builder = new Request.Builder();
        Request request = builder.get().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // The whole body is read as one string; malformed JSON or a missing key throws
                    // JSONException, which is routed to onFailure at the end.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // nums is read before errno is checked, so an errno -1 reply still updates
                    // total, which the empty-state check uses.
                    total=jsonObject.getInt("nums");
                    // errno -1 means there are no more records; any other value is treated as a
                    // page of data.
                    if(jsonObject.getInt("errno")!=-1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The page is parsed into a local list so that the shared messageBeans is
                        // only changed on the UI thread.
                        final List<MessageBean> pageBeans = new ArrayList<MessageBean>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject messageJson = jsonArray.getJSONObject(i);
                            MessageBean messageBean = new MessageBean();
                            // getString throws on any missing key, which rejects the whole page
                            // rather than adding a partial row.
                            messageBean.ID = messageJson.getString("id");
                            messageBean.Title = messageJson.getString("title");
                            messageBean.Content = messageJson.getString("content");
                            messageBean.UserID = messageJson.getString("user_id");
                            messageBean.CreateTime = messageJson.getString("create_time");
                            messageBean.ViewUrl = messageJson.getString("view_url");
                            messageBean.FileID = messageJson.getString("file_id");
                            pageBeans.add(messageBean);
                        }
                        MessageList.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageBeans.addAll(pageBeans);
                                // The first page builds the adapter over messageBeans itself, so
                                // later pages need only a notify.
                                if(messageAdapter==null) {
                                    messageAdapter = new MessageAdapter(MessageList.this, messageBeans);
                                    mListView.setAdapter(messageAdapter);
                                }
                                else{
                                    messageAdapter.notifyDataSetChanged();

                                }
                                onLoad();
                                // Load-more is re-enabled after each page, then disabled when the
                                // server total fits within limit, e.g. total 5 with limit 6.
                                mListView.setPullLoadEnable(true);
                                if(total<=limit)
                                {
                                    mListView.setPullLoadEnable(false);
                                }
                                // Listener setup runs only for the first data response.
                                if(!isLoadFlag){
                                    isLoadFlag = true;
                                    mListView.setPullRefreshEnable(true);
                                    mListView.setXListViewListener(MessageList.this);
                                    // Lists of type "1" get no swipe menu, so their messages
                                    // cannot be deleted here.
                                    if(!typeId.equals("1")) {
                                        // Each row gets one red delete item 90 dp wide, which
                                        // becomes menu index 0.
                                        SwipeMenuCreator creator = new SwipeMenuCreator() {

                                            @Override
                                            public void create(SwipeMenu menu) {
                                                // create "delete" item
                                                SwipeMenuItem deleteItem = new SwipeMenuItem(
                                                        getApplicationContext());
                                                // set item background
                                                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                                                        37)));
                                                // set item width
                                                deleteItem.setWidth(dp2px(90));
                                                // set a icon
                                                deleteItem.setIcon(R.drawable.ic_delete);
                                                // add to menu
                            menu.addMenuItem(deleteItem);
                                            }
                                        };
                                        mListView.setMenuCreator(creator);

                                        mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                                            @Override
                                            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                                                // Index 0 is the only menu item, the delete button.
                                                switch (index) {
                                                    case 0:
                                                        FormBody.Builder formBuilder = new FormBody.Builder();
                                                        String messageId = messageBeans.get(position).ID;

                                                        FormBody body = formBuilder.add("messageId", messageId)
                                                                .add("userId", userId).add("type","delete").build();
                                                        Request request = new Request.Builder()
                                                        .url(delURL).post(body).build();
                                                        Call deleteCall = okHttpClient.newCall(request);
                                                        // The delete runs asynchronously; if the call fails,
                                                        // the row stays in the list.
                                                        deleteCall.enqueue(new Callback() {
                                                            @Override
                                                            public void onFailure(Call call, IOException e) {

                                                            }

                                                            @Override
                                                            public void onResponse(Call call, Response response) throws IOException {
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                                                    // Only errno 0 removes the row; the list entry and
                                                                    // total are reduced together on the UI thread.
                                                                    if (jsonObject.getInt("errno")==0) {
                                                                        MessageList.this.runOnUiThread(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                total = total - 1;
                                                                                messageBeans.remove(position);
                                                                                messageAdapter.notifyDataSetChanged();

                                                                            }

                                                                        });

                                                                    }
                                                                    // Runs after every parsed reply, deleted or not:
                                                                    // turns off load-more once total is at most limit,
                                                                    // and shows the empty image when total reaches 0.
                                                                    MessageList.this.runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            if (total <= limit) {
                                                                                mListView.setPullLoadEnable(false);
                                                                            }
                                                                            if (total == 0) {
                                                                                iv_no_data.setVisibility(View.VISIBLE);
                                                                            }

                                                                        }

                                                                    });
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        break;
                                                }
                                            }
                                        });

                                        mListView.setOnSwipeListener(new OnSwipeListener() {

                                            @Override
                                            public void onSwipeStart(int position) {
                                                // swipe start

                                            }

                                            @Override
                                            public void onSwipeEnd(int position) {
                                                // swipe end
                                            }
                                        });
                                    }
                                    // Returning false marks long presses as not handled.
                                    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                        @Override
                                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                                                       long id) {
                                            return false;

                                        }

                                    });

                                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // position 从 1 开始，需减去列表头
                                            String url = messageBeans.get(position - 1).ViewUrl;
                                            String title = messageBeans.get(position - 1).Title;
                                            String userId = messageBeans.get(position - 1).UserID;
                                            String fileId = messageBeans.get(position - 1).FileID;
                                            // The IDs are joined with '?' or '&' depending on
                                            // whether the URL already has a query, e.g. a/b
                                            // becomes a/b?UserID=7&FileID=9 and a/b?x=1 becomes
                                            // a/b?x=1&UserID=7&FileID=9.
                                            String separator="?";
                                            // Rows with an empty view URL do nothing when tapped.
                                            if (!url.isEmpty()) {
                                                if (url.indexOf("?") > -1) {
                                                    separator = "&";
                                                } else {
                                                    separator = "?";
                                                }
                                                url = url + separator + "UserID=" + userId + "&" + "FileID=" + fileId;
                                                // Snippet receives the composed URL and the row's
                                                // title as the url and title extras.
                                                Intent intent = new Intent(MessageList.this, Snippet.class);
                                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                intent.putExtra("url", url);
                                                intent.putExtra("title", title);
                                                MessageList.this.startActivity(intent);
                                            }
                                        }

                                    });
                                }
                            }
                        });
                    }else{
                        // errno -1 ends paging: load-more is disabled, and the empty-state image
                        // appears only when the server count is 0.
                        MessageList.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(MessageList.this,"没有记录了",1000).show();
                                mListView.setPullLoadEnable(false);
                                if(total==0) {
                                    iv_no_data.setVisibility(View.VISIBLE);
                                }
                                onLoad();
                            }
                        });
                    }
                } catch (JSONException e)
                {

                    e.printStackTrace();
                    // Parse errors reuse the failure path, so the loading indicators still stop
                    // and the user sees the failure toast.
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e)
            {
                // Network and parse failures stop the refresh and load-more indicators, then show
                // a failure toast.
                MessageList.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onLoad();
                        Toast.makeText(MessageList.this,"请求数据失败",1000).show();
                    }

                });
            }
        });
    }

    public static String deleteMessage(String id,String userId){
        return "";
    }
    /**
     * Returns true when any network whose type name is WIFI or MOBILE, compared ignoring case,
     * reports connected; networks of every other type are ignored.
     */
    public static boolean isNetworkAvailable(Context context){
        boolean hasWifiCon = false;
        boolean hasMobileCon = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfos = cm.getAllNetworkInfo();
        for(NetworkInfo net : netInfos){
            String type = net.getTypeName();
            if (type.equalsIgnoreCase("WIFI")) {
                if(net.isConnected()){
                    hasWifiCon = true;
                }
            }
            if (type.equalsIgnoreCase("MOBILE")) {
                if(net.isConnected()){
                    hasMobileCon = true;
                }
            }
        }
        if(hasWifiCon||hasMobileCon){
            return true;
        }else{
            return false;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

}
