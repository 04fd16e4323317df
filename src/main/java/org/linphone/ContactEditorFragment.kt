/*
 * Lets the user create or edit a contact's first name, last name and one SIP number or address.
 * onViewCreated wires the cancel and OK buttons and text watchers; the number field's watcher
 * keeps the shared nounoa value in step with the typed text. The OK handler resolves that value
 * through the Linphone core, stores it on the contact, saves it and uploads vCards. Fragment
 * arguments pick the mode: a serialized "Contact" means edit, otherwise a new contact is made,
 * optionally prefilled from "NewSipAdress". onResume and onPause hide and restore the activity's
 * top bar and the soft keyboard.
 */
package org.linphone

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.torroto.citylife.IWKeyApp
import com.torroto.citylife.R
import com.torroto.citylife.web.ISingleSignOn

import org.linphone.mediastream.Version

class ContactEditorFragment : Fragment() {

    /**
     * Stays null for a new contact until OK creates one.
     */
    private var contact: LinphoneContact? = null
    private var newContactAddress: String? = null
    private lateinit var wKeyApp: IWKeyApp
    /**
     * Cleared only when a "Contact" argument is passed.
     */
    private var isNewContact: Boolean = true
    /**
     * The single number or address this form edits; its value follows every change to the
     * numoraddr field.
     */
    private var nounoa: LinphoneNumberOrAddress = LinphoneNumberOrAddress(null, true)
    /**
     * wKeyApp is lateinit, so this must not be read before onCreateView has run.
     */
    private val ssoService by lazy { wKeyApp.getWebRequest(ISingleSignOn::class.java, "http://open.example/SuperKeySSOServiceManage/") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        wKeyApp = activity!!.application as IWKeyApp
        val v = inflater.inflate(R.layout.contact_edit, container, false)
        return v
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        getView()!!.findViewById<ImageView>(R.id.cancel).setOnClickListener { fragmentManager!!.popBackStackImmediate() }

        // Order matters: validate and normalise the number first, and only then write names and
        // number to the contact and leave.
        getView()!!.findViewById<TextView>(R.id.ok).setOnClickListener {
            if (isNewContact) {
                // A new contact with a blank number is handled as cancel, so nothing is created or
                // saved.
                if (nounoa.value.isNullOrBlank()) {
                    getView()!!.findViewById<ImageView>(R.id.cancel).callOnClick()
                    return@setOnClickListener
                }
                contact = LinphoneContact.createContact()
            }
            if (!nounoa.value.isNullOrBlank()) {
                try {
                    val addr = LinphoneManager.getLc().interpretUrl(nounoa.value)
                    val usname = addr.userName
                    // For example, a resolved user name of 10 digits shows a toast and keeps the
                    // form open without saving.
                    if (usname.length < 11) {
                        Toast.makeText(activity, "请输入完整的呼叫号码~", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The URI form replaces the typed text, so the contact stores a full address.
                    nounoa.value = addr.asStringUriOnly()
                } catch (e: Exception) {
                    // Any parsing failure also leaves the form open and saves nothing.
                    e.printStackTrace()
                    return@setOnClickListener
                }

            }

            // When editing an existing contact, this block runs even if the number field is blank.
            if (contact != null) {
                contact!!.setFirstNameAndLastName(getView()!!.findViewById<EditText>(R.id.contactFirstName).text.toString(),
                        getView()!!.findViewById<EditText>(R.id.contactLastName).text.toString())
                contact!!.addOrUpdateNumberOrAddress(nounoa)
                contact!!.save()
                (activity!!.application as IWKeyApp).uploadVCards()
            }

            fragmentManager!!.popBackStackImmediate()
        }

        val editTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // OK is enabled only while at least one of the two name fields has text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                getView()!!.findViewById<TextView>(R.id.ok).isEnabled =
                        getView()!!.findViewById<EditText>(R.id.contactLastName).text.isNotEmpty() || getView()!!.findViewById<EditText>(R.id.contactFirstName).text.isNotEmpty()
            }
        }
        getView()!!.findViewById<EditText>(R.id.contactLastName).addTextChangedListener(editTextWatcher)
        getView()!!.findViewById<EditText>(R.id.contactLastName).requestFocus()
        // Only on SDK versions below 11 does tapping the last-name field force the keyboard open.
        if (Version.sdkStrictlyBelow(11)) {
            getView()!!.findViewById<EditText>(R.id.contactLastName).setOnClickListener {
                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
        }

        getView()!!.findViewById<EditText>(R.id.contactFirstName).addTextChangedListener(editTextWatcher)

        getView()!!.findViewById<EditText>(R.id.numoraddr).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val str: String = s.toString()
                // Drop a leading China country code
                when {
                    // setText fires this watcher again, so prefixes are removed one at a time:
                    // "+8613800138000" becomes "13800138000", and "8686..." loses both pairs.
                    str.startsWith("+86") -> getView()!!.findViewById<EditText>(R.id.numoraddr).setText(str.substring(3))
                    str.startsWith("86") -> getView()!!.findViewById<EditText>(R.id.numoraddr).setText(str.substring(2))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This also runs on programmatic setText, so prefilled and prefix-stripped text
                // reaches nounoa too.
                nounoa.value = getView()!!.findViewById<EditText>(R.id.numoraddr).text.toString()
            }
        })


        val extras = arguments
        if (extras != null) {
            var tmp: String? = null
            val lContact = extras.getSerializable("Contact")
            if (lContact != null) {
                contact = lContact as LinphoneContact
                if (contact != null) {
                    getView()!!.findViewById<EditText>(R.id.contactFirstName).setText(contact!!.firstName)
                    getView()!!.findViewById<EditText>(R.id.contactLastName).setText(contact!!.lastName)
                    // Only the first SIP address is loaded; the contact's other numbers are not
                    // shown.
                    for (noa in contact!!.numbersOrAddresses) {
                        if (noa.isSIPAddress()) {
                            // The existing value is recorded so that saving edits this entry.
                            nounoa.setOldValue(noa.value)
                            tmp = noa.value
                            break
                        }
                    }
                }
                isNewContact = false
            } else {
                newContactAddress = extras.getString("NewSipAdress")
                // The value is set directly, so OK has a number even if the field is never
                // touched.
                if (newContactAddress != null) { tmp = newContactAddress; nounoa.value = tmp }
            }

            if (tmp != null) {
                Log.e("NOUNOA", tmp)
                // Once the field shows this shortened username, the watcher writes it into
                // nounoa.value, and OK resolves it again through interpretUrl.
                tmp = LinphoneUtils.getDisplayableUsernameFromAddress(tmp)
                Log.e("NOUNOA", tmp)
                getView()!!.findViewById<EditText>(R.id.numoraddr).setText(tmp)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().hideTopBar(true)
        }
        // The keyboard starts hidden even though requestFocus put focus on the last-name field.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onPause() {
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only while some view in the activity has focus.
        if (activity!!.currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().hideTopBar(false)
        }
        super.onPause()
    }
}
