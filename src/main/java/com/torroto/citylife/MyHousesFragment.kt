/*
 * Shows the houses bound to the current account in a list and lets the user unbind them. Each
 * onResume wires the buttons, builds an adapter over the shared data list, registers for
 * preference changes and fetches the bound communities into the app object. The list is refilled
 * from that app object only when a preference key starting with "binded_houses" changes, so
 * onResume must run first to set the adapter. A row's unbind click goes back to the fragment,
 * which may ask the owner whether to also remove family members, calls the server and refetches on
 * success.
 */
package com.torroto.citylife

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.my.activity.FamilyManageActivity
import com.torroto.citylife.unlock.view.CustomDialog
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.RetrofitManager
import com.torroto.citylife.web.model.Account
import com.torroto.citylife.web.model.BindedHouse
import com.torroto.citylife.web.model.Community

import io.reactivex.schedulers.Schedulers

import java.util.Locale

import retrofit2.Call

/**
 * Listens to the app's default preferences only between onResume and onPause.
 */
class MyHousesFragment : WKeyFragment(),SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only inflates the layout; listeners and the adapter are set in onResume, so they are rebuilt
     * on every resume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_my_houses,container,false)

    val ssoService: ISingleSignOn = RetrofitManager.getInstance().getRetrofit("https://open.example/SuperKeySSOServiceManage/").create(ISingleSignOn::class.java)
    /**
     * The same list object is handed to the adapter, so clearing and refilling it here changes
     * what the adapter shows.
     */
    private val data = mutableListOf<BindedHouse>()
    /**
     * Assigned in onResume; onSharedPreferenceChanged would throw if it ran before that.
     */
    private lateinit var adapter: HousesAdapter
    /**
     * Handles only ERROR_REQUEST messages by showing a toast; returning false lets any other
     * message fall through to normal Handler dispatch. Passed to every SimpleCallback in
     * relieveBindHouse.
     */
    val handler = Handler(Handler.Callback {
        if (it.what == SimpleCallback.ERROR_REQUEST) {
            showLongToast("通信错误!")
            true
        } else {
            false
        }
    })

    override fun onResume() {
        super.onResume()
        getWKeyApp().defaultPreferences.registerOnSharedPreferenceChangeListener(this)
        view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            // Throws if the fragment is no longer attached when back is tapped.
            activity?:throw NullPointerException()
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
        view!!.findViewById<TextView>(R.id.add_house).setOnClickListener {
            (activity as MeActivity).changeFragment("add_house",AddHouseFragment())
        }
        view!!.findViewById<RecyclerView>(R.id.houses).apply {
            layoutManager = LinearLayoutManager(activity,RecyclerView.VERTICAL,false)
            // Inside apply, a bare adapter means the RecyclerView's, so the qualified name is
            // needed to also store it in the fragment's field.
            adapter = HousesAdapter(activity!!,data,account,this@MyHousesFragment).apply {
                this@MyHousesFragment.adapter = this
            }
        }
        getBindCommunitys()
    }

    fun getBindCommunitys(){
        // The result is only stored on the app object and never touches views here. A code other
        // than 1 is ignored, and errors are only logged.
        ssoService.getBindCommunitys(account.userName)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .subscribe({ bind ->
                    if(bind.code == 1){
                        getWKeyApp().bindedHouses = bind.communities
                        // Each bound house is cast to Community to fill the community list.
                        getWKeyApp().bindedCommunities = bind.communities.map { it as Community }.toList()
                    }
                },{
                    Log.e(this::class.java.simpleName,it.message, it)
                })
    }



    /**
     * Any key with this prefix triggers a full refill from the app's bindedHouses, followed by a
     * redraw of every row.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String) {
        if(key.startsWith("binded_houses")){

            data.clear()
            data.addAll(getWKeyApp().bindedHouses)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        getWKeyApp().defaultPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * A nested class, so it keeps explicit references: the data list it shows, the account for the
     * family screen's extras, and the fragment that handles unbind clicks.
     */
    class HousesAdapter(context: Activity,val data:MutableList<BindedHouse>,val account: Account,val myHousesFragment: MyHousesFragment):RecyclerView.Adapter<HouseViewHolder>(){
        val context: Context
        init {
            this.context = context
        }
        val inflater by lazy {
            LayoutInflater.from(context)
        }

        override fun getItemCount(): Int = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HouseViewHolder {
            val view = inflater.inflate(R.layout.my_houses_item,parent,false)
            return HouseViewHolder(view)
        }

        override fun onBindViewHolder(holder: HouseViewHolder, position: Int) {
            try {
                val item = data[position]
                holder.apply {
                    community.text = item.name
                    // toInt() drops leading zeros, so building "03", unit "2" and house "501" show
                    // as 3号楼2单元501. A value that is not a number throws, which is caught below.
                    location.text = "${item.building.toInt()}号楼${item.unit.toInt()}单元${item.house.toInt()}"
                    // Only owners (ownerType "1") get the family button; the else branch resets
                    // recycled rows.
                    if(item.ownerType=="1"){
                        family.visibility = View.VISIBLE
                    }
                    else{
                        family.visibility = View.GONE
                    }
                    unbundling.setOnClickListener {
                        myHousesFragment.funUnbundling(item)
                    }
                    family.setOnClickListener {
                        // Passes the house's full address, the owner name and the account's user
                        // name and ssoKey to the family screen.
                        var intent: Intent = Intent(context,FamilyManageActivity::class.java)
                        intent.putExtra("region",item.region)
                        intent.putExtra("community",item.code)
                        intent.putExtra("building",item.building)
                        intent.putExtra("unit",item.unit)
                        intent.putExtra("house",item.house)
                        intent.putExtra("username",account.userName)
                        intent.putExtra("ssokey",account.ssoKey)
                        intent.putExtra("ownername",item.ownerName)
                        ContextCompat.startActivity(context,intent,null)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "服务器返回数据异常，解析失败！", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Owners must choose in a dialog that cannot be cancelled. Yes sends isDelFamily 1 and No
     * sends 0, and both choices unbind. Non-owners unbind at once with 0.
     */
    fun funUnbundling(bindedHouse: BindedHouse){
        if(bindedHouse.ownerType == "1"){
            var builder = CustomDialog.Builder(context)
            // Fills the format string with the unbundling info text and an empty second argument.
            builder.setMessage(String.format(Locale.CHINA, getString(R.string.my_family_isUnbundling), getString(R.string.my_family_unbundling_info),""))
            builder.setPositiveButton(R.string.yes,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            relieveBindHouse(bindedHouse,1,dialog)
                        }
                    })

            builder.setNegativeButton(R.string.no,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            relieveBindHouse(bindedHouse,0,dialog)
                        }
                    })

            val customDialog = builder.create()
            customDialog.setCancelable(false)
            customDialog.show()
        }
        else{
            relieveBindHouse(bindedHouse,0)
        }
    }

    /**
     * Used for the owner dialog. The dialog is dismissed only when the result is 1, so on failure
     * it stays open for another try. ownerType must be a numeric string or toInt() throws before
     * the call is sent.
     */
    fun relieveBindHouse(bindedHouse: BindedHouse,isDelFamily:Int,dialog: DialogInterface) {
        val relieveBindHouse = ssoService.relieveBindHouse(bindedHouse.region,
                bindedHouse.code,
                bindedHouse.building,
                bindedHouse.unit,
                bindedHouse.house,
                account.userName,
                bindedHouse.ownerName,
                bindedHouse.ownerType.toInt(),
                isDelFamily)
        relieveBindHouse.enqueue(object : SimpleCallback<Map<String, Any?>>(handler) {
            override fun onResponse(call: Call<Map<String, Any?>>, response: retrofit2.Response<Map<String, Any?>>) {
                super.onResponse(call, response)
                var map =response.body()
                // The result is read as any Number, so 1.0 also passes. A null body, a missing key
                // or a non-number value goes to the failure branch.
                if((map?.get("result") as? Number)?.toInt() == 1){
                    Log.e("relieveBindHouse","解绑成功!")
                    showShortToast("解绑成功!")
                    dialog.dismiss()
                    // Refetches the bound houses so the app object, and from it the list, reflect
                    // the removal.
                    getBindCommunitys()
                }
                else{
                    Log.e("relieveBindHouse","解绑失败!"+response.body())
                    showShortToast("解绑失败!")
                }
            }
        })
    }

    /**
     * Same request and result check as the dialog version, used for non-owners where there is no
     * dialog to dismiss.
     */
    fun relieveBindHouse(bindedHouse: BindedHouse,isDelFamily:Int) {
        val relieveBindHouse = ssoService.relieveBindHouse(bindedHouse.region,
                bindedHouse.code,
                bindedHouse.building,
                bindedHouse.unit,
                bindedHouse.house,
                account.userName,
                bindedHouse.ownerName,
                bindedHouse.ownerType.toInt(),
                isDelFamily)
        relieveBindHouse.enqueue(object : SimpleCallback<Map<String, Any?>>(handler) {
            override fun onResponse(call: Call<Map<String, Any?>>, response: retrofit2.Response<Map<String, Any?>>) {
                super.onResponse(call, response)
                var map =response.body()
                if((map?.get("result") as? Number)?.toInt() == 1){
                    Log.e("relieveBindHouse","解绑成功!")
                    showShortToast("解绑成功!")
                    getBindCommunitys()
                }
                else{
                    Log.e("relieveBindHouse","解绑失败!"+response.body())
                    showShortToast("解绑失败!")
                }
            }
        })
    }

    /**
     * Looks up the four row views once when the holder is created, so binding only sets their
     * contents.
     */
    class HouseViewHolder(view: View):RecyclerView.ViewHolder(view){
        val community: TextView = itemView.findViewById(R.id.community)
        val location: TextView = itemView.findViewById(R.id.location)
        val unbundling: TextView = itemView.findViewById(R.id.unbundling)
        val family: TextView = itemView.findViewById(R.id.family)
    }

}
