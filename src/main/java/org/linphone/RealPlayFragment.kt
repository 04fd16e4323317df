/*
 * Plays a live camera stream in a fragment by passing media packets from IDpsdkCore into an
 * IPlaySDK port that draws onto the realplay SurfaceView. onViewCreated reads the channel id,
 * reserves a free port and binds the surface to it. onResume starts the port through
 * StartRealPlay, then requests the stream with fm as its data callback and stores the returned
 * sequence in seq. onPause closes the stream by seq and releases the port.
 */
package org.linphone

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.company.PlaySDK.IPlaySDK
import com.dh.DpsdkCore.Enc_Channel_Info_Ex_t
import com.dh.DpsdkCore.Get_RealStream_Info_t
import com.dh.DpsdkCore.IDpsdkCore
import com.dh.DpsdkCore.Return_Value_Info_t
import com.dh.DpsdkCore.fMediaDataCallback

import com.torroto.citylife.R

public class RealPlayFragment : Fragment() {
    /**
     * Every IPlaySDK call in this class targets this port, which stays 0 until onViewCreated runs.
     */
    private var port = 0
    private var channelId: ByteArray? = null

    /**
     * Sequence returned by DPSDK_GetRealStream, later passed to DPSDK_CloseRealStreamBySeq.
     */
    private var seq = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.real_play, container, false)
    }

    /**
     * Each packet goes straight into the play port. A result of 1 from PLAYInputData is logged as
     * success and anything else as failure, with no retry.
     */
    val fm: fMediaDataCallback = object : fMediaDataCallback {
        override fun invoke(nPDLLHandle: Int, nSeq: Int, nMediaType: Int, szNodeId: ByteArray?, nParamVal: Int, szData: ByteArray?, nDataLen: Int) {
            if (1 == IPlaySDK.PLAYInputData(port, szData, nDataLen)) {
                Log.e("RealPlayFragment", "playing success=" + nSeq + " package size=" + nDataLen)
            } else {
                Log.e("RealPlayFragment", "playing failed=" + nSeq + " package size=" + nDataLen)
            }
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Throws if the fragment has no arguments or the "channelId" string is missing.
        channelId = arguments!!.getString("channelId")!!.toByteArray()
        port = IPlaySDK.PLAYGetFreePort()
        getView()!!.findViewById<SurfaceView>(R.id.realplay).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                // The port is rebound on every surface change, while creation and destruction need
                // no action.
                IPlaySDK.InitSurface(port, getView()!!.findViewById<SurfaceView>(R.id.realplay))
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {}

            override fun surfaceCreated(holder: SurfaceHolder?) {}
        })
    }

    override fun onResume() {
        super.onResume()
        val activity = getActivity()
        // Only a LinphoneActivity host is handled, since the SDK handle comes from its
        // dssSDKHolder.
        if (activity is LinphoneActivity) {
            if (!StartRealPlay()) {
                Log.e("RealPlayFragment", "StartRealPlay failed!")
                Toast.makeText(activity, "打开视频失败,请稍候再试~", Toast.LENGTH_SHORT).show()
            } else {
                try {
                    val retVal = Return_Value_Info_t()
                    val getRealStreamInfo = Get_RealStream_Info_t()
                    // Copies the whole id into szCameraId, so arraycopy throws, caught below, if
                    // the id is longer than that buffer.
                    System.arraycopy(channelId, 0, getRealStreamInfo.szCameraId, 0, channelId!!.size)
                    getRealStreamInfo.nMediaType = 1
                    getRealStreamInfo.nRight = 0
                    getRealStreamInfo.nStreamType = 1
                    getRealStreamInfo.nTransType = 1
                    val ChannelInfo = Enc_Channel_Info_Ex_t()
                    IDpsdkCore.DPSDK_GetChannelInfoById(activity.dssSDKHolder.nReturnValue, channelId, ChannelInfo)
                    val ret = IDpsdkCore.DPSDK_GetRealStream(activity.dssSDKHolder.nReturnValue,
                            retVal, getRealStreamInfo, fm, 30000)
                    // Zero means success; on any other value the port opened by StartRealPlay is
                    // released again.
                    if (ret == 0) {
                        seq = retVal.nReturnValue
                        Log.e("RealPlayFragment", "DPSDK_GetRealStream success!" + ret.toString())
                    } else {
                        stopRealPlay()
                        Log.e("RealPlayFragment", "DPSDK_GetRealStream failed!" + ret.toString())
                        Toast.makeText(activity, "打开视频失败,请稍候再试~", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Log.e("xss", e.toString())
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val activity = getActivity()
        if (activity is LinphoneActivity) {
            // seq is not reset, so it keeps the last value stored by onResume.
            IDpsdkCore.DPSDK_CloseRealStreamBySeq(activity.dssSDKHolder.nReturnValue, seq, 30000)
            stopRealPlay()
        }
    }


    //开启实时监控
    fun StartRealPlay(): Boolean {
        // Returns true only when open, play and sound share all succeed; a failing step undoes the
        // earlier ones on the port before returning false.
        var bSuccess = false
        if (view!!.findViewById<SurfaceView?>(R.id.realplay) == null) {
            return false
        }
        // Opens the port in stream mode with no header and a buffer size of 1536 * 1000.
        var bOpenRet: Boolean = IPlaySDK.PLAYOpenStream(port, null, 0, 1536 * 1000) != 0
        if (bOpenRet) {
            var bPlayRet: Boolean = IPlaySDK.PLAYPlay(port, view!!.findViewById<SurfaceView>(R.id.realplay)) != 0
            Log.i("StartRealPlay", "StartRealPlay1")
            if (bPlayRet) {
                var bSuccess: Boolean = IPlaySDK.PLAYPlaySoundShare(port) != 0
                Log.i("StartRealPlay", "StartRealPlay2")
                if (!bSuccess) {
                    IPlaySDK.PLAYStop(port)
                    IPlaySDK.PLAYCloseStream(port)
                    Log.i("StartRealPlay", "StartRealPlay3")
                    return bSuccess
                }
            } else {
                IPlaySDK.PLAYCloseStream(port)
                Log.i("StartRealPlay", "StartRealPlay4")
                return bSuccess
            }
        } else {
            Log.i("StartRealPlay", "StartRealPlay5")
            return bSuccess
        }
        return true
    }


    //停止实时监控
    fun stopRealPlay() {
        // Stops sound, playback and the stream in the reverse order of StartRealPlay, and an
        // exception in one step skips the rest.
        try {
            IPlaySDK.PLAYStopSoundShare(port)
            IPlaySDK.PLAYStop(port)
            IPlaySDK.PLAYCloseStream(port)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
