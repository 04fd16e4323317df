/*
 * A spinner that fills its entries from one of four remote lookups, chosen by how many keys load
 * receives. With no key it lists communities; a community id, building id and unit id narrow the
 * lookup to buildings, units and houses. The spinner is itself the HTTP callback: onSuccess routes
 * on the reply's unlockType to getSpinnerResult. That method rebuilds the parallel idList and
 * nameList behind a leading placeholder and queues a handler message that creates or refreshes the
 * adapter. Empty or failed replies raise a tip dialog on the hosting context, which is cast to
 * BaseActivity throughout.
 */
package com.torroto.citylife.unlock.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 门牌 Spinner,用于显示小区名称、楼号、单元号以及门牌号
 */
public class HouseSpinner extends AppCompatSpinner implements Callback.CommonCallback<JSONObject> {

    private static final String TAG = HouseSpinner.class.getSimpleName();

    /**
     * Read by index together with nameList: getSelectedId returns the entry in this list at the
     * spinner's selected position.
     */
    private List<String> idList = new ArrayList<>();    //ID
    private List<String> nameList = new ArrayList<>();  //用于显示

    private Context mContext;
    /**
     * Created on the first handler message and reused afterwards; it stays null until a reply has
     * been processed.
     */
    public ArrayAdapter<String> mArrayAdapter;

    /**
     * Message 1 binds nameList itself to a new ArrayAdapter once and afterwards only notifies it,
     * so clearing and refilling nameList is what changes the shown entries.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (mArrayAdapter == null) {
                        mArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, nameList);
                        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        setAdapter(mArrayAdapter);
                    } else {
                        mArrayAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    public HouseSpinner(Context context) {
        super(context);
        mContext = context;
    }

    public HouseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public HouseSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * 获取选择项的id
     */
    public String getSelectedId() {
        //Position 0 is the "Please select" entry
        return idList.get(getSelectedItemPosition());
    }

    /**
     * Arguments are positional (community, building, unit). For example, load("c1", "b2") requests
     * the units of building b2 in community c1; four or more arguments send no request.
     */
    public void load(String... strings) {
        if (strings.length == 0)
            getCommunitys();
        else if (strings.length == 1)
            getBuildings(strings[0]);
        else if (strings.length == 2)
            getUnits(strings[0], strings[1]);
        else if (strings.length == 3)
            getHouses(strings[0], strings[1], strings[2]);
    }

    private void getCommunitys() {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getCommunitys");
        // The login id is read through the context cast to BaseActivity, so the spinner has to
        // live in such an activity or this cast throws ClassCastException.
        String phone = Config.getLoginID((BaseActivity) mContext);
        params.addBodyParameter("phone", phone);
        // Each request reports back to this spinner's CommonCallback methods, so replies from
        // overlapping requests all land in the same two lists.
        x.http().get(params, this);
    }

    private void getBuildings(String communityId) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getBuildings");
        params.addBodyParameter("community", communityId);
        x.http().get(params, this);
    }


    private void getUnits(String communityCode, String buildingId) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getUnits");
        params.addBodyParameter("community", communityCode);
        params.addParameter("building", buildingId);
        x.http().get(params, this);
    }

    private void getHouses(String communityCode, String buildingId, String unitId) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getHouses");
        params.addBodyParameter("community", communityCode);
        params.addParameter("building", buildingId);
        params.addParameter("unit", unitId);
        x.http().get(params, this);
    }

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // A reply whose unlockType is absent or JSON null cannot be matched to a level, so
            // only a toast is shown and the spinner keeps its old entries.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText((BaseActivity) mContext, "Data is not legal!", Toast.LENGTH_LONG).show();
            } else
                switch (result.getString("unlockType")) {
                    case "getCommunitys":
                        getSpinnerResult(result, 1);
                        break;
                    case "getBuildings":
                        getSpinnerResult(result, 2);
                        break;
                    case "getUnits":
                        getSpinnerResult(result, 3);
                        break;
                    case "getHouses":
                        getSpinnerResult(result, 4);
                        break;
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Spinner数据
     */
    private void getSpinnerResult(JSONObject result, int flag) {
        try {
            // Both lists are reset to the placeholder before the result is checked, and the adapter
            // is refreshed whatever comes: an empty or failed response leaves only the placeholder.
            idList.clear();
            nameList.clear();
            idList.add("-");
            nameList.add(mContext.getString(R.string.please_select));
            // The message is only queued, so if this runs on the handler's thread the adapter
            // refresh happens after this method returns and sees the filled lists.
            mHandler.sendEmptyMessage(1);
            // A missing result field throws here; the catch then leaves the placeholder as the
            // only entry.
            int jsonResult = result.getInt("result");
            // Any value other than 1 is treated as a failed lookup.
            if (jsonResult == 1) {
                //success
                JSONArray list = result.getJSONArray("list");
                if (list.length() > 0) {
                    // getString throws on an item without id or name; items read before it stay in
                    // the lists and the rest are dropped.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        idList.add(item.getString("id"));
                        nameList.add(item.getString("name"));
                    }
                } else {
                    //result is empty
                    switch (flag) {
                        case 1:
                            ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getCommunitys_empty);
                            break;
                        case 2:
                            ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getBuildings_empty);
                            break;
                        case 3:
                            ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getUnits_empty);
                            break;
                        case 4:
                            ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getHouses_empty);
                            break;
                    }
                }
            } else {
                //fail
                switch (flag) {
                    case 1:
                        ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getCommunitys_exception);
                        break;
                    case 2:
                        ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getBuildings_exception);
                        break;
                    case 3:
                        ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getUnits_exception);
                        break;
                    case 4:
                        ((BaseActivity) mContext).createTipDialog(R.string.error_verification_getHouses_exception);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Network and callback errors show a generic toast, and the lists and adapter keep
        // whatever they held before.
        Toast.makeText((BaseActivity) mContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.e("onCancelled");
    }

}
