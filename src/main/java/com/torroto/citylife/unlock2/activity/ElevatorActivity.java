/*
 * Screen for calling an elevator to the user's floor. It loads the elevator list from the SIP
 * server for the stored phone and community, flattens the nested units, cells and devices into
 * ElevatorCell objects, saves them through DataManager and fills a unit spinner. Choosing a unit
 * shows that unit's cells in an ElevatorListView. Tapping A or B on a row sends an encrypted
 * Linphone chat message to the community's central callee, and when delivery is confirmed a
 * sliding banner plays on that row. The dialog field is shared between a send and its delivery
 * listener, which dismisses it.
 */
package com.torroto.citylife.unlock2.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.WKeyApp;
import com.torroto.citylife.unlock2.Config;
import com.torroto.citylife.unlock2.bean.Elevator;
import com.torroto.citylife.unlock2.bean.ElevatorCell;
import com.torroto.citylife.unlock2.db.DataManager;
import com.torroto.citylife.unlock2.util.AnimationUtil;
import com.torroto.citylife.unlock2.view.ElevatorListView;
import com.torroto.citylife.web.model.Community;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneBuffer;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * The layout comes from this annotation, and it is applied only by x.view().inject in onCreate.
 */
@ContentView(R.layout.unlock2_activity_elevator)
public class ElevatorActivity extends BaseActivity {

    private static final String TAG = ElevatorActivity.class.getSimpleName();
    /**
     * "Sending" dialog for the current call request. Each send replaces it, and whichever path
     * finishes the send (delivery listener, blank room code or exception) dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Cells from the last successful load, holding only cells with at least one device;
     * showElevatorList_unit checks its size to choose between the list and the empty view.
     */
    private List<ElevatorCell> elevatorCellList = new ArrayList<>();
    /**
     * Spinner contents, indexed by the spinner position in onItemSelected; starts with a
     * placeholder and is replaced by DataManager's unit list after a load.
     */
    private List<String> unitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before intView: it sets the content view, and it binds onLeftClick through
        // @Event.
        x.view().inject(this);
        intView();
        getElevatorList();
    }

    private void intView() {
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);
        // Placeholder so the spinner has an entry before the network answers; selecting it looks
        // up cells under this literal text.
        unitList.add("请选择");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ElevatorActivity.this,
                R.layout.unlock2_spinner_item_show, unitList);
        arrayAdapter.setDropDownViewResource(R.layout.unlock2_spinner_item);
        ((Spinner) $(R.id.spUnits)).setAdapter(arrayAdapter);
        ((Spinner) $(R.id.spUnits)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Works only because the field and the adapter list are the same object; after a
                // load both are set to the list from DataManager.
                showElevatorList_unit(unitList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("onNothingSelected", "onNothingSelected");
            }
        });

    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    private void getElevatorList() {
        Log.i(TAG, "获取电梯列表");
        // Endpoint is the SIP base plus the type name.
        String url = Config.SIP_SERVER_URL + Config.TYPE_GETELEVATORLIST;
        RequestParams params = new RequestParams(url);
        // Phone and community come from Config and are sent as empty strings when nothing was
        // stored.
        params.addParameter("phone", Config.getLoginID(this));
        params.addParameter("community", Config.getCommunityCode(this));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Memory and database are cleared before parsing, so a non-"1" result leaves
                    // no elevators in either.
                    elevatorCellList.clear();
                    DataManager.getInstance(ElevatorActivity.this).delAllElevator();
                    String jsonResult = result.getString("result");
                    // "1" means success; any other value shows the server's "msg" text instead.
                    if (jsonResult.equals("1")) {
                        JSONArray listUnit = result.getJSONArray("devices");
                        for (int i = 0; i < listUnit.length(); i++) {
                            JSONObject itemUnit = listUnit.getJSONObject(i);
                            // Expected shape: devices[] of units with unitName and celllist[],
                            // each cell with position, roomcode and devicelist[] of {callee,
                            // name}; each cell takes the name of its enclosing unit.
                            JSONArray listCell = itemUnit.getJSONArray("celllist");
                            for (int j = 0; j < listCell.length(); j++) {
                                JSONObject itemCell = listCell.getJSONObject(j);
                                ElevatorCell elevatorCell = new ElevatorCell();
                                elevatorCell.setUnitName(itemUnit.getString("unitName"));
                                elevatorCell.setPosition(itemCell.getInt("position"));
                                elevatorCell.setRoomCode(itemCell.getString("roomcode"));
                                JSONArray listDevice = itemCell.getJSONArray("devicelist");
                                List<Elevator> elevatorList = new ArrayList<Elevator>();
                                for (int k = 0; k < listDevice.length(); k++) {
                                    JSONObject itemDevice = listDevice.getJSONObject(k);
                                    Elevator elevator = new Elevator();
                                    elevator.setCallee(itemDevice.getString("callee"));
                                    elevator.setName(itemDevice.getString("name"));
                                    elevatorList.add(elevator);
                                }
                                // Cells without devices are dropped, so every stored cell has a
                                // non-empty device list, which sendChatMessage relies on when it
                                // takes the first or last device.
                                if (elevatorList.size() > 0) {
                                    elevatorCell.setElevatorList(elevatorList);
                                    elevatorCellList.add(elevatorCell);
                                }
                            }
                        }

                        // Saving happens only after the whole response has parsed; a JSONException
                        // earlier leaves cells in memory that were never saved.
                        DataManager.getInstance(ElevatorActivity.this).saveElevator(elevatorCellList);
                        // The placeholder list is replaced here, so the spinner lists only real
                        // unit names from now on.
                        unitList = DataManager.getInstance(ElevatorActivity.this).getUnitList();
                        String unitName = "";
                        if (unitList.size() > 0) {
                            unitName = unitList.get(0);
                        }
                        // View changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (unitList.size() > 0) {
                                    ((RelativeLayout) $(R.id.rlFC)).setVisibility(View.VISIBLE);
                                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ElevatorActivity.this,
                                            R.layout.unlock2_spinner_item_show, unitList);
                                    arrayAdapter.setDropDownViewResource(R.layout.unlock2_spinner_item);
                                    ((Spinner) $(R.id.spUnits)).setAdapter(arrayAdapter);
                                    // Right after a new adapter is set, the selected item is its
                                    // first unit, so that unit's cells are shown at once without
                                    // waiting for a user choice.
                                    String selectedUnitName = ((Spinner) $(R.id.spUnits)).getSelectedItem().toString();
                                    showElevatorList_unit(selectedUnitName);
                                } else {
                                    ((RelativeLayout) $(R.id.rlFC)).setVisibility(View.GONE);
                                }
                            }
                        });

                    } else {
                        // Read only on failure; if "msg" is missing, the JSONException is caught
                        // below and no toast appears.
                        final String jsonMsg = result.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(jsonMsg);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // Any missing or mistyped key stops parsing here, with no message to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network or server failure shows a generic request-error toast.
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * 发送呼叫电梯A/B的指令
     */
    private void sendChatMessage(final ElevatorCell elevatorCell, final int position, final String type) {
        final String roomCode = elevatorCell.getRoomCode();
        final Elevator elevator;
        // "A" targets the first device and anything else the last: for devices [x, y, z], A calls
        // x and B calls z; with one device, both buttons call the same callee.
        if (type.equals("A")) {
            elevator = elevatorCell.getElevatorList().get(0);
        } else {
            elevator = elevatorCell.getElevatorList().get(elevatorCell.getElevatorList().size() - 1);
        }
        // Shown before any check, so every outcome below has to dismiss it.
        dialog = new AlertDialog.Builder(ElevatorActivity.this)
                .setMessage("正在发送指令……")
                .show();
        try {
            // A blank or null room code means nothing can be addressed, so the else branch reports
            // failure instead of sending.
            if (roomCode != null && roomCode.trim().length() > 0) {
                WKeyApp wKeyApp = (WKeyApp) getApplication();
                Community community = wKeyApp.getCurrentCommunity();
                // The message goes to the community's central callee; the elevator and the room
                // are named only inside the payload.
                LinphoneChatRoom chatRoom = LinphoneManager.getLc().getOrCreateChatRoom(community.getCentraCallee());
                com.alibaba.fastjson.JSONObject paramObj = new com.alibaba.fastjson.JSONObject();
                // Payload is {"target": elevator callee, "targetCaller": room code, "message": 2},
                // serialized with fastjson before encryption.
                paramObj.put("target", elevator.getCallee());
                paramObj.put("targetCaller", roomCode);
                paramObj.put("message", 2);//SIP消息类型
                String paramContent = paramObj.toJSONString();
                // Only the encrypted form of the JSON text is sent as the chat body.
                String content = LinphoneUtils.encryptMessage(paramContent);
                LinphoneChatMessage message = chatRoom.createLinphoneChatMessage(content);
                message.setListener(new LinphoneChatMessage.LinphoneChatMessageListener() {
                    @Override
                    public void onLinphoneChatMessageStateChanged(LinphoneChatMessage linphoneChatMessage, LinphoneChatMessage.State state) {
                        Log.i("MessageState", state.toString());
                        // Delivered and DeliveredToUser both count as success and play the
                        // animation for the same side the user tapped; other states are only
                        // logged and leave the dialog open.
                        if (LinphoneChatMessage.State.Delivered == state || LinphoneChatMessage.State.DeliveredToUser == state) {
                            dialog.dismiss();
                            if (type.equals("A")) {
                                showAnimationA(elevatorCell, position);
                            } else {
                                showAnimationB(elevatorCell, position);
                            }
                        } else if (LinphoneChatMessage.State.NotDelivered == state) {
                            dialog.dismiss();
                            showShortToast("未能成功发送指令,请稍候再试");
                        }
                    }

                    @Override
                    public void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, LinphoneBuffer linphoneBuffer) {

                    }

                    @Override
                    public void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int size, LinphoneBuffer linphoneBuffer) {

                    }

                    @Override
                    public void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int total) {

                    }
                });
                // Sending is asynchronous; the outcome arrives only through the listener set
                // above.
                chatRoom.sendChatMessage(message);
            } else {
                // Nothing is sent without a room code: close the sending dialog and say so.
                dialog.dismiss();
                showShortToast("未能成功发送指令,请稍候再试~");
            }
        } catch (Exception e) {
            // Any exception while building or sending, for example a missing current community,
            // closes the dialog and shows the same retry toast.
            e.printStackTrace();
            if (dialog != null) {
                dialog.dismiss();
            }
            showShortToast("未能成功发送指令,请稍候再试~");

        }
    }

    /**
     * 根据单元显示电梯列表
     *
     * @param unitName 单元
     */
    private void showElevatorList_unit(final String unitName) {
        // Cells for the chosen unit are read from DataManager, not from the in-memory list; the
        // views are then updated on the UI thread.
        final List<ElevatorCell> elevatorCellList_unit = DataManager.getInstance(ElevatorActivity.this).getElevatorList(unitName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tests the full loaded list, not this unit's cells, so a unit with no cells shows
                // an empty list view rather than the empty-state view.
                if (elevatorCellList.size() > 0) {
                    $(R.id.elevatorListEmpty).setVisibility(View.GONE);
                    $(R.id.elevatorListView).setVisibility(View.VISIBLE);
                    ((ElevatorListView) $(R.id.elevatorListView)).setOnInnerItemOnClickListener(innerItemOnclickListener)
                            .notifyDataSetChanged(elevatorCellList_unit);
                } else {
                    $(R.id.elevatorListEmpty).setVisibility(View.VISIBLE);
                    $(R.id.elevatorListView).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shared by all rows; the A and B buttons only differ in the type string passed to
     * sendChatMessage.
     */
    ElevatorListView.InnerItemOnclickListener innerItemOnclickListener = new ElevatorListView.InnerItemOnclickListener() {
        @Override
        public void onElevatorAClick(ElevatorCell elevatorCell, int position) {
            sendChatMessage(elevatorCell, position, "A");
        }

        @Override
        public void onElevatorBClick(ElevatorCell elevatorCell, int position) {
            sendChatMessage(elevatorCell, position, "B");
        }
    };

    /**
     * 电梯上下位置动画
     */
    private void showAnimationA(final ElevatorCell elevatorCell, final int position) {
        // Posted to the UI thread because it touches the row's views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElevatorListView elevatorListView = (ElevatorListView) $(R.id.elevatorListView);
                // position is the adapter position; the list's children start at its first visible row.
                View viewChild = elevatorListView.getChildAt(position - elevatorListView.getFirstVisiblePosition());
                // llBackground is the banner overlay inside the row; it is made visible and then
                // slid off.
                final LinearLayout llBackground = (LinearLayout) viewChild.findViewById(R.id.llBackground);
                TextView tvElevatorName = (TextView) viewChild.findViewById(R.id.tvElevatorName);
                String name = "";
                // Only positions -2, -1 and 1 get a floor label; any other, such as 3, leaves the
                // name empty and the text reads "电梯马上到达~".
                switch (elevatorCell.getPosition()) {
                    case -2:
                        name = "负二楼";
                        break;
                    case -1:
                        name = "负一楼";
                        break;
                    case 1:
                        name = "一楼";
                        break;
                }
                tvElevatorName.setText("电梯马上到达" + name + "~");
                llBackground.setVisibility(View.VISIBLE);
                // A slides the banner with moveToViewRight; showAnimationB is identical except
                // that it uses moveToViewLeft.
                TranslateAnimation mHiddenAction = AnimationUtil.moveToViewRight();
                mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The finished animation is cleared, and the view's current left and top
                        // are written back as its margins.
                        llBackground.clearAnimation();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llBackground.getLayoutParams();
                        params.setMargins(llBackground.getLeft(), llBackground.getTop() + 0, 0, 0);
                        llBackground.setLayoutParams(params);
                        // shown 800 ms more, without holding up the screen
                        llBackground.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the banner, leaving the row as it was before the call.
                                llBackground.setVisibility(View.GONE);
                            }
                        }, 800);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                llBackground.startAnimation(mHiddenAction);
            }
        });
    }

    /**
     * 电梯上下位置动画
     */
    private void showAnimationB(final ElevatorCell elevatorCell, final int position) {
        // Mirror of showAnimationA for the B button, with the same row lookup, floor labels and
        // timing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElevatorListView elevatorListView = (ElevatorListView) $(R.id.elevatorListView);
                // position is the adapter position; the list's children start at its first visible row.
                View viewChild = elevatorListView.getChildAt(position - elevatorListView.getFirstVisiblePosition());
                final LinearLayout llBackground = (LinearLayout) viewChild.findViewById(R.id.llBackground);
                TextView tvElevatorName = (TextView) viewChild.findViewById(R.id.tvElevatorName);
                String name = "";
                switch (elevatorCell.getPosition()) {
                    case -2:
                        name = "负二楼";
                        break;
                    case -1:
                        name = "负一楼";
                        break;
                    case 1:
                        name = "一楼";
                        break;
                }
                tvElevatorName.setText("电梯马上到达" + name + "~");
                llBackground.setVisibility(View.VISIBLE);
                // B slides the banner with moveToViewLeft, the opposite of A.
                TranslateAnimation mHiddenAction = AnimationUtil.moveToViewLeft();
                mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The finished animation is cleared, and the view's current left and top
                        // are written back as its margins, as in showAnimationA.
                        llBackground.clearAnimation();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llBackground.getLayoutParams();
                        params.setMargins(llBackground.getLeft(), llBackground.getTop() + 0, 0, 0);
                        llBackground.setLayoutParams(params);
                        // shown 800 ms more, without holding up the screen
                        llBackground.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the banner 800 ms after the slide ends.
                                llBackground.setVisibility(View.GONE);
                            }
                        }, 800);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                llBackground.startAnimation(mHiddenAction);
            }
        });
    }
}
