/*
 * Runs the screen where a user binds a house to their account, using three dependent spinners:
 * building, then unit, then room. Each spinner is backed by one of the fragment's mutable lists,
 * and async `ssoService` callbacks clear, refill and notify those lists in place. `onResume`
 * attaches the adapters and listeners before `reloadBuildings`. Picking a building calls
 * `reloadUnits`, which auto-selects the first unit and so calls `reloadRooms`. The bind button
 * checks the phone number and all three selections, then sends `bindHouse` and pops back on
 * success. The module bar is hidden in `onResume` and shown again in `onPause`.
 */
package com.torroto.citylife

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.unlock.view.CustomDialog
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.RetrofitManager
import com.torroto.citylife.web.model.JsonResult
import retrofit2.Call
import retrofit2.Response

class AddHouseFragment : WKeyFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_house, container, false)
    }

    override fun onResume() {
        super.onResume()
        // This snapshot supplies the community code for `bindHouse`, while the reload calls read
        // `wKeyApp.currentCommunity` directly.
        this.currentCommunity = wKeyApp.currentCommunity
        (activity as WKeyActivity).hiddenModuleBar()


        view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            (activity as WKeyActivity).supportFragmentManager.popBackStackImmediate()
        }

        // `SimpleAdapter` keeps a reference to `buildingList` and shows each map's "name" value in
        // `text1`, so the list must be refilled in place rather than replaced for
        // `notifyDataSetChanged` to show new data.
        val adapter = SimpleAdapter(activity, buildingList, R.layout.spinner_item, arrayOf("name"), intArrayOf(R.id.text1))
        view!!.findViewById<Spinner>(R.id.buildings).adapter = adapter
        view!!.findViewById<Spinner>(R.id.buildings).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d("onNothingSelected", "onNothingSelected")
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // `position` indexes `buildingList` directly because that list is the adapter's
                // data.
                val select = buildingList[position]

                // The "id" value must be a String or the cast throws.
                reloadUnits( wKeyApp.currentCommunity.code, select["id"] as String)
            }
        }

        val adapterUnits = SimpleAdapter(activity, unitList, R.layout.spinner_item, arrayOf("name"), intArrayOf(R.id.text1))
        view!!.findViewById<Spinner>(R.id.units).adapter = adapterUnits
        view!!.findViewById<Spinner>(R.id.units).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val select = unitList[position]
                // `getSelectBuilding` pairs this unit with the building currently shown, so the
                // rooms request uses both parent ids.
                reloadRooms( wKeyApp.currentCommunity.code, getSelectBuilding(), select["id"] as String)
            }
        }


        val adapterRooms = SimpleAdapter(activity, roomList, R.layout.spinner_item, arrayOf("name"), intArrayOf(R.id.text1))
        view!!.findViewById<Spinner>(R.id.rooms).adapter = adapterRooms

        // Prefills the phone field with the account's user name; the user can edit it before
        // submitting.
        view!!.findViewById<EditText>(R.id.phone).setText(account.userName)

        // Called only after all three adapters are attached, so the response callback can find an
        // adapter to notify.
        reloadBuildings(wKeyApp.currentCommunity.code)
        view!!.findViewById<TextView>(R.id.bindHouse).setOnClickListener {
            // Accepts exactly 11 digits: a 1, then one of 3 to 9, then nine more digits. For
            // example, "13812345678" passes, "12812345678" fails on its second digit, and
            // "1381234567" fails with only 10 digits.
            val REGEX_MOBILE = "^((19[0-9])|(16[0-9])|(17[0-9])|(14[0-9])|(13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$".toRegex()

            // Checks run in this order and stop at the first failure: phone, building, unit, room,
            // each with its own toast.
            if(!REGEX_MOBILE.matches(view!!.findViewById<EditText>(R.id.phone).text.toString())){
                showShortToast("请输入正确的手机号码")
            }else if(view!!.findViewById<Spinner>(R.id.buildings).selectedItem == null){
                showShortToast("请选择楼宇")
            }else if(view!!.findViewById<Spinner>(R.id.units).selectedItem == null){
                showShortToast("请选择单元")
            }else if(view!!.findViewById<Spinner>(R.id.rooms).selectedItem == null){
                showShortToast("请选择房间")
            }else{
                // The selected items are the maps from the backing lists, so their "id" entries go
                // into the request.
                val _building = view!!.findViewById<Spinner>(R.id.buildings).selectedItem as Map<String, Any>
                val _unit = view!!.findViewById<Spinner>(R.id.units).selectedItem as Map<String, Any>
                val _house = view!!.findViewById<Spinner>(R.id.rooms).selectedItem as Map<String, Any>

                // The phone and owner fields are trimmed before sending.
                val call: Call<JsonResult> = ssoService.bindHouse( currentCommunity?.code,_building["id"] as String,_unit["id"] as String,_house["id"] as String,view!!.findViewById<EditText>(R.id.phone).text.toString().trim(),view!!.findViewById<EditText>(R.id.owner).text.toString().trim())

                // Unlike the reload calls, this callback is built without `handler`.
                call.enqueue(object : SimpleCallback<JsonResult>(){
                    override fun onResponse(call: Call<JsonResult>, response: Response<JsonResult>) {
                        super.onResponse(call, response)
                        val result = response.body()

                        // A null body, such as from an HTTP error, shows nothing.
                        if (result != null) {
                            // A `code` of 1 is the only value treated as success; any other value
                            // shows the failure toast.
                            if(result.code == 1){
                                showLongToast("添加房产成功。")
                                try{
                                    // `activity!!` throws if the fragment has already detached,
                                    // and `popBackStackImmediate` throws `IllegalStateException`
                                    // after state is saved; both are caught and logged.
                                    activity!!.supportFragmentManager.popBackStackImmediate()
                                }catch (e:Exception){
                                    Log.e("bindHouse", e.message,e)
                                }
                            }else{
                                showLongToast("添加房产失败，请确认手机号是否为物业备案号码。")
                            }
                        }
                    }
                })
            }
        }
    }

    override fun onPause() {
        super.onPause()

        (activity as WKeyActivity).showModuleBar()
    }
    /**
     * Assumes a building is selected; if `selectedItem` is null, the cast throws.
     */
    private fun getSelectBuilding():String{
        val spinner = view!!.findViewById<Spinner>(R.id.buildings)
        val select = spinner.selectedItem
        return (select as Map<String, Any>)["id"]as String
    }


    /**
     * Bound to the Looper of the thread that builds the fragment. It consumes `ERROR_REQUEST`
     * messages with a toast and returns false for all others so they pass through.
     */
    val handler = Handler(Handler.Callback { msg ->
        if (msg.what == SimpleCallback.ERROR_REQUEST) {
            showLongToast("通信错误!")
            true
        } else {
            false
        }
    })

    /**
     * These hold mutable maps because the reload callbacks rewrite each entry's "name" in place.
     */
    val buildingList:MutableList<MutableMap<String, Any>> = mutableListOf()
    val unitList:MutableList<MutableMap<String, Any>> = mutableListOf()
    val roomList:MutableList<MutableMap<String, Any>> = mutableListOf()
    /**
     * Kept so that any earlier empty-list dialog is dismissed before a new one is shown.
     */
    var customDialog: CustomDialog? = null
    /**
     * Created once, when the fragment instance is constructed.
     */
    val ssoService: ISingleSignOn =
        RetrofitManager.getInstance().getRetrofit("https://sso.example/SuperKeySSOServiceManage/").create(ISingleSignOn::class.java)

    //传入楼盘编号 获取楼宇
    fun reloadBuildings(community:String ) {
        val call: Call<Map<String, Any>> = ssoService.getBuildings(community )

        call.enqueue(object : SimpleCallback<Map<String, Any>>(handler) {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                super.onResponse(call, response)
                val map = response.body()
                // "result" is read as any Number, so 1 or 1.0 both count as success; a missing or
                // non-numeric value goes to the else branch.
                if ((map?.get("result") as? Number)?.toInt() == 1) {
                    // The list is cleared only on success, so a failed response leaves the
                    // previous entries showing.
                    buildingList.clear()
                    // A missing "list" key makes this cast throw.
                    val list = (map?.get("list") as MutableList<MutableMap<String, Any>>)
                    list.forEach{
                        val name = it["name"] as String
                        // Drops exactly one leading zero, so "05" becomes "5" and "007" becomes
                        // "07". The response map itself is changed.
                        if(name.startsWith('0')){
                            it["name"] = name.substring(1)
                        }
                        buildingList.add(it)
                    }

                    // If the view was destroyed before the response arrived, the list is updated
                    // but the UI is left alone.
                    val adapter = (view ?: return).findViewById<Spinner>(R.id.buildings).adapter as BaseAdapter
                    adapter.notifyDataSetChanged()

                    // Binding stays disabled while there are no buildings.
                    view!!.findViewById<TextView>(R.id.bindHouse).isEnabled = buildingList.size > 0

                    // With no buildings there is nothing to bind, so a non-cancelable dialog is
                    // shown whose OK button leaves the screen.
                    if(buildingList.size <= 0){
                        val builder = CustomDialog.Builder(activity as Context)
                        builder.setMessage(R.string.my_house_empty)
                        builder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                try{
                                    activity!!.supportFragmentManager.popBackStackImmediate()
                                }catch (e:Exception){
                                    Log.e("bindHouse", e.message,e)
                                }
                            }
                        })
                        // Dismisses any dialog still showing so that two dialogs never stack.
                        if(customDialog != null){
                            if(customDialog!!.isShowing)
                                customDialog?.dismiss()
                        }

                        customDialog = builder.create()
                        customDialog?.setCancelable(false)
                        customDialog?.show()
                    }
                } else {
                    Log.e("reloadBuildings", "请求楼宇数据失败!$map")
                }
            }
        })
    }

    fun reloadUnits( community:String, building:String) {
        val call: Call<Map<String, Any>> = ssoService.getUnits(community,building)

        call.enqueue(object : SimpleCallback<Map<String, Any>>(handler) {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                super.onResponse(call, response)
                val map = response.body()
                if ((map?.get("result") as? Number)?.toInt() == 1) {
                    unitList.clear()
                    val list = (map?.get("list") as MutableList<MutableMap<String, Any>>)
                    list.forEach{
                        val name = it["name"] as String
                        if(name.startsWith('0')){
                            it["name"] = name.substring(1)
                        }
                        unitList.add(it)
                    }

                    // Same view guard as in `reloadBuildings`.
                    val adapter = (view ?: return).findViewById<Spinner>(R.id.units).adapter as BaseAdapter
                    adapter.notifyDataSetChanged()

                    // Setting a spinner to the position it already holds does not fire
                    // `onItemSelected`. The listener is therefore called directly so the rooms for
                    // the first unit are always loaded.
                    if(unitList.size > 0){
                        val spinner = view!!.findViewById<Spinner>(R.id.units)
                        spinner.setSelection(0)
                        spinner.onItemSelectedListener.onItemSelected(spinner,spinner.selectedView,0,spinner.selectedItemId)
                    }
                } else {
                    Log.e("reloadBuildings", "请求楼宇数据失败!$map")
                }
            }
        })
    }

    /**
     * The rooms spinner has no listener; its selection is read only when the bind button is
     * pressed.
     */
    fun reloadRooms( community:String, building:String, unit:String) {
        val call: Call<Map<String, Any>> = ssoService.getHouses(community, building, unit)

        call.enqueue(object : SimpleCallback<Map<String, Any>>(handler) {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                super.onResponse(call, response)
                val map = response.body()
                if ((map?.get("result") as? Number)?.toInt() == 1) {
                    roomList.clear()
                    val list = (map?.get("list") as MutableList<MutableMap<String, Any>>)
                    list.forEach{
                        val name = it["name"] as String
                        if(name.startsWith('0')){
                            it["name"] = name.substring(1)
                        }
                        roomList.add(it)
                    }

                    // The view guard returns before the adapter is touched if the view is gone.
                    val adapter = (view ?: return).findViewById<Spinner>(R.id.rooms).adapter as BaseAdapter
                    adapter.notifyDataSetChanged()
                } else {
                    Log.e("reloadBuildings", "请求楼宇数据失败!$map")
                }
            }
        })
    }




}
