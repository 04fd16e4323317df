/*
 * Reads the device group tree from the DPSDK session and collects each device that has encoder
 * channels as a Camera. The cameras' names are shown in a RecyclerView, and tapping a row opens
 * the real-play fragment for that device's first channel. Every resume and every swipe-to-refresh
 * starts a new ReloadTask, which reads the tree on a background thread. It then hands the result
 * to the main thread, which refills the devices list the adapter was built with. The session
 * handle comes from the hosting LinphoneActivity, so the fragment must be attached to that
 * activity.
 */
package org.linphone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.DpsdkCore.Dep_Info_t;
import com.dh.DpsdkCore.Device_Info_Ex_t;
import com.dh.DpsdkCore.Enc_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_Dep_Count_Info_t;
import com.dh.DpsdkCore.Get_Dep_Info_t;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.torroto.citylife.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;

public class CamerasFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refresh;
    private RecyclerView recyclerView;
    /**
     * Built once and given to the adapter, so a reload changes its contents instead of replacing
     * it; only onPostExecute writes to it, on the main thread.
     */
    private List<Camera> devices = new ArrayList<>(10);
    private CamerasAdapter adapter;
    /**
     * Progress view shown while a ReloadTask runs, in place of the swipe spinner.
     */
    private View reloading;
    private AlertDialog dialog;
    /**
     * Shown only after a reload that found no cameras.
     */
    private View nothing;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cameras, container, false);
        refresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        reloading = root.findViewById(R.id.reloading);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is kept so onPostExecute can notify it after refilling devices.
        recyclerView.setAdapter(adapter = new CamerasAdapter(getActivity(), devices));
        nothing = root.findViewById(R.id.nothing);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached on resume, and the next line loads at once, so each return to
        // this screen reads the tree again without a swipe.
        refresh.setOnRefreshListener(this);
        onRefresh();
        ((LinphoneActivity) getActivity()).setCurrentFragment(FragmentsAvailable.CAMERA);
    }

    @Override
    public void onRefresh() {
        // A fresh task each time, because an AsyncTask instance can be executed only once.
        new ReloadTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    class CamerasAdapter extends RecyclerView.Adapter<CamerasAdapter.CameraViewHolder> {
        private Context context;
        private List<Camera> data;

        CamerasAdapter(Context context, List<Camera> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.cameras_item, parent, false);
            return new CameraViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CameraViewHolder holder, int position) {
            Camera data = this.data.get(position);
            // The click listener is made once per holder in its constructor, so it reads this
            // field to act on whichever camera the holder shows now.
            holder.source = data;
            holder.name.setText(data.name);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class CameraViewHolder extends RecyclerView.ViewHolder {
            ImageView cameraIcon;
            TextView name;
            ImageView camera;
            ImageView door;
            Camera source;

            public CameraViewHolder(View itemView) {
                super(itemView);
                cameraIcon = (ImageView) itemView.findViewById(R.id.cameraIcon);
                name = (TextView) itemView.findViewById(R.id.cameraName);
                camera = (ImageView) itemView.findViewById(R.id.camera);
                door = (ImageView) itemView.findViewById(R.id.door);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        // A Camera is only created for a device reporting a positive
                        // encoder-channel count, and the first channel stands for the whole
                        // device.
                        Enc_Channel_Info_Ex_t ciet = ArraysKt.first(source.channels);
                        // Both values are NUL-padded byte buffers, trimmed by text().
                        b.putString("channelName", text(ciet.szName));
                        b.putString("channelId", text(ciet.szId));
                        LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.REALPLAY, b);
                    }
                });
            }
        }

    }

    /**
     * Walks the device tree off the main thread. The adapter was given the devices list instance,
     * so onPostExecute refills that list on the main thread and notifies it.
     */
    class ReloadTask extends AsyncTask<Void, Void, List<Camera>> {
        /**
         * Last SDK return code, set before each throwException check and shared by every level of
         * the recursive walk.
         */
        int result = 0;
        /**
         * Captured when the task is constructed in onRefresh on the main thread, so doInBackground
         * does not need to call getActivity from the worker thread.
         */
        private LinphoneActivity linphoneActivity = (LinphoneActivity) getActivity();

        public ReloadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swipe spinner is stopped at once because the reloading view shows progress
            // instead.
            refresh.setRefreshing(false);
            nothing.setVisibility(View.GONE);
            reloading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Camera> doInBackground(Void... objects) {
            // Not the list the adapter reads, which only the main thread changes.
            List<Camera> found = new ArrayList<>(10);
            Return_Value_Info_t dssSDKHolder = linphoneActivity.getDssSDKHolder();
            int nSession = dssSDKHolder.nReturnValue;
            Return_Value_Info_t return_value_info_t = new Return_Value_Info_t();
            // Group data is loaded into the session before the root group is read; the walk then
            // starts from that root.
            IDpsdkCore.DPSDK_LoadDGroupInfo(dssSDKHolder.nReturnValue, return_value_info_t, 10000);
            Dep_Info_t dep_info_t = new Dep_Info_t();
            IDpsdkCore.DPSDK_GetDGroupRootInfo(nSession, dep_info_t);
            try {
                requestDevices(found, nSession, dep_info_t);
            } catch (RuntimeException e) {
                Log.e("CamerasFragment", "device tree not read", e);
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<Camera> cameras) {
            // Runs on the main thread; the list instance the adapter holds is emptied and
            // refilled, then the adapter is notified.
            devices.clear();
            devices.addAll(cameras);
            reloading.setVisibility(View.GONE);
            if (devices.isEmpty()) {
                nothing.setVisibility(View.VISIBLE);
            } else {
                nothing.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }

        // Walks the device group tree recursively, collecting devices that have encoder channels
        private void requestDevices(List<Camera> devices, int nSession, Dep_Info_t dep_info_t) {
            // The child-group and device counts for this group's coding size the arrays in
            // Get_Dep_Info_t that the next call fills.
            Get_Dep_Count_Info_t gdcit = new Get_Dep_Count_Info_t();
            gdcit.szCoding = dep_info_t.szCoding;
            result = IDpsdkCore.DPSDK_GetDGroupCount(nSession, gdcit);
            throwException("DPSDK_GETDGROUPCOUNT_EXCEPTION");
            Get_Dep_Info_t gdit = new Get_Dep_Info_t(gdcit.nDepCount, gdcit.nDeviceCount);
            gdit.szCoding = dep_info_t.szCoding;
            result = IDpsdkCore.DPSDK_GetDGroupInfo(nSession, gdit);
            throwException("DPSDK_GETDGROUPINFO_EXCEPTION");

            // Devices with no encoder channels are skipped and never appear in the list.
            for (Device_Info_Ex_t deit : gdit.pDeviceInfo) {
                if (deit.nEncChannelChildCount > 0) {
                    Get_Channel_Info_Ex_t ceit = new Get_Channel_Info_Ex_t(deit.nEncChannelChildCount);
                    ceit.szDeviceId = deit.szId;
                    result = IDpsdkCore.DPSDK_GetChannelInfoEx(linphoneActivity.dssSDKHolder.nReturnValue, ceit);
                    throwException("DPSDK_GetChannelInfoEx_EXCEPTION");
                    // The id is kept as raw bytes while the name is decoded for display.
                    devices.add(new Camera(deit.szId, text(deit.szName), ceit.pEncChannelnfo));
                }
            }
            // Subgroups are walked after this group's own devices, so the list is depth-first,
            // with a group's devices before those of its subgroups.
            if (gdit.nDepCount > 0) {
                for (Dep_Info_t di : gdit.pDepInfo) {
                    requestDevices(devices, nSession, di);
                }
            }
        }

        /**
         * Any nonzero SDK result becomes a RuntimeException such as
         * "DPSDK_GETDGROUPCOUNT_EXCEPTION:5". doInBackground catches it, so one failing call stops
         * the walk with the devices found so far.
         */
        private void throwException(String message) {
            if (result != 0) {
                throw new RuntimeException(message + ":" + result);
            }
        }
    }

    /**
     * The text of a DPSDK buffer, which is padded with NULs after it.
     */
    static String text(byte[] buffer) {
        // The scan stops at the first zero byte; for example {'A','B',0,0} gives end 2 and the
        // string "AB". A buffer with no zero byte is used whole, decoded with the platform default
        // charset.
        int end = 0;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, 0, end);
    }

    /**
     * One entry per device with encoder channels: its raw id, its decoded name and the channel
     * array returned by the SDK.
     */
    class Camera {
        byte[] id;
        String name;
        Enc_Channel_Info_Ex_t[] channels;

        public Camera(byte[] id, String name, Enc_Channel_Info_Ex_t[] channels) {
            this.id = id;
            this.name = name;
            this.channels = channels;
        }
    }
}
