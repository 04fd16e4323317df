/*
 * Shows the core's call logs in a ListView, with two buttons that switch between every call and
 * missed incoming calls only. mLogs is the list the adapter reads. Reloads from the core, on
 * resume and on contact changes, refill it and drop the filter snapshot. The filter then narrows
 * that snapshot back into mLogs. Tapping a row calls the other party, the detail icon opens the
 * log's detail view, and the context menu deletes a log or adds its address as a contact.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

public class HistoryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ContactsUpdatedListener {
	/**
	 * Snapshot of every log, taken on the first filter run after each reload from the core. Later
	 * toggles rebuild mLogs from it, so deletions must update it too.
	 */
	private ArrayList<LinphoneCallLog> mUnfilteredData;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so the chosen menu item acts
	 * on the row that was long-pressed.
	 */
	private int position;
	/**
	 * Kept from onCreateView for the adapter's getView to inflate rows.
	 */
	private LayoutInflater mInflater;
	private ListView historyList;
	private Button all, missed;
	/**
	 * Filled in place by reloadCallLogs; the adapter and the click handlers index into it by
	 * position.
	 */
	private List<LinphoneCallLog> mLogs = new ArrayList<>(0);
	private CallHistoryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.history, container, false);

		all = (Button) view.findViewById(R.id.history_all);
		all.setOnClickListener(this);
		missed = (Button) view.findViewById(R.id.history_missed);
		missed.setOnClickListener(this);

		historyList = (ListView) view.findViewById(R.id.history_list);
		adapter = new CallHistoryAdapter(getActivity());
		historyList.setAdapter(adapter);
		historyList.setOnItemClickListener(this);
		
		// A long press on a row then calls onCreateContextMenu below.
		registerForContextMenu(historyList);

		// Registered here and removed in onDestroy, so contact changes refresh the names while the
		// fragment exists.
		ContactsManager.addContactsListener(this);
		return view;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().setCurrentFragment(FragmentsAvailable.HISTORY_LIST);
			LinphoneActivity.instance().hideTopBar(false);
		}
		// Dropping the snapshot makes the next filter run copy the freshly loaded logs.
		mUnfilteredData = null;
		reloadCallLogs(Arrays.asList(LinphoneManager.getLc().getCallLogs()));
	}
	private void reloadCallLogs(List<LinphoneCallLog> logs) {
		if (mLogs.size() > 0)
			mLogs.clear();
		// The given list is copied, so when it is the filter snapshot, later removals from mLogs
		// leave the snapshot untouched.
		mLogs.addAll(logs);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		ContactsManager.removeContactsListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onContactsUpdated() {
		mUnfilteredData = null;
		reloadCallLogs(Arrays.asList(LinphoneManager.getLc().getCallLogs()));
	}
	
	@Override
	public void onClick(View v) {
		// Any view other than the missed button selects the full list.
		switch (v.getId()) {
		case R.id.history_missed:
			toggleToMissed();
			break;
		default:
			toggleToAll();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		LinphoneCallLog log = mLogs.get(position);
		// An incoming call is returned to its caller and any other call to its callee, dialled by
		// user name only.
		LinphoneManager.getInstance().newOutgoingCall(log.getDirection() == CallDirection.Incoming ?
				log.getFrom().getUserName() : log.getTo().getUserName(), null);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		position = info.position;
		MenuInflater inflater = new MenuInflater(getActivity());
		inflater.inflate(R.menu.history_calls, menu);

		LinphoneCallLog log = mLogs.get(position);
		LinphoneAddress laddress = CallDirection.Incoming == log.getDirection() ? log.getFrom() : log.getTo();
		LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(laddress);
		// The "add to contact" item is removed when the address already matches a contact.
		if (contact != null) {
			menu.removeItem(R.id.history_to_contact);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LinphoneCallLog log = mLogs.get(position);
		switch(item.getItemId()) {
		case R.id.history_call_delete:
			// The log is removed from the core, the shown list and the snapshot, so switching
			// filters afterwards does not bring it back.
			LinphoneManager.getLc().removeCallLog(log);
			mLogs.remove(log);
			if (mUnfilteredData != null)
				mUnfilteredData.remove(log);
			adapter.notifyDataSetChanged();
			break;
		case R.id.history_to_contact:
			String uri = (log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo()).asStringUriOnly();
			LinphoneActivity.instance().addContact(null, uri);
			break;
		}
		return true;
	}
	
	private void toggleToAll() {
		all.setEnabled(false);
		missed.setEnabled(true);
		// A null constraint makes the filter publish the whole snapshot.
		adapter.getFilter().filter(null);	
	}
	
	private void toggleToMissed() {
		all.setEnabled(true);
		missed.setEnabled(false);
		// Only a non-empty constraint matters here; its text is never compared, it just selects
		// the missed-calls branch.
		adapter.getFilter().filter("Missed");
	}
	
	class CallHistoryAdapter extends BaseAdapter {
		private SimpleFilter mFilter;
		/**
		 * Formats call durations; cal is one shared Calendar reused for every row.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		private Calendar cal = Calendar.getInstance();

		CallHistoryAdapter(Context aContext) {
		}

		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		private String timestampToHumanDate(Calendar cal) {
	    	// Gives the localized "today" or "yesterday" string when it applies, otherwise the
	    	// date in the history_date_format resource pattern.
	    	if (isToday(cal)) {
	    		return getString(R.string.today);
	    	} else if (isYesterday(cal)) {
	    		return getString(R.string.yesterday);
	    	} else {
	    		SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.history_date_format));
	    		return dateFormat.format(cal.getTime());
	    	}
	    }
		
		private boolean isSameDay(Calendar cal1, Calendar cal2) {
	        if (cal1 == null || cal2 == null) return false;
	        // Same day means equal era, year and day of year; a null on either side gives false.
	        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	    }

		private boolean isToday(Calendar cal) {
		    return isSameDay(cal, Calendar.getInstance());
		}

		private boolean isYesterday(Calendar cal) {
		    Calendar yesterday = Calendar.getInstance();
		    // Today's date with its day of month stepped back by one through roll.
		    yesterday.roll(Calendar.DAY_OF_MONTH, -1);
		    return isSameDay(cal, yesterday);
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.call_log_item, parent, false);
			}

			LinphoneCallLog log = mLogs.get(position);
			ImageView direction = (ImageView) view.findViewById(R.id.call_direction);
			TextView address = (TextView) view.findViewById(R.id.call_address);

			LinphoneAddress laddress;
			if (CallDirection.Incoming == log.getDirection()) {
				// Any incoming call whose status is not Success gets the missed icon; outgoing
				// calls always get the outgoing icon whatever their status.
				if (LinphoneCallLog.CallStatus.Success != log.getStatus()) {
					direction.setImageResource(R.drawable.history_call_missed);
				} else {
					direction.setImageResource(R.drawable.history_call_incoming);
				}
				laddress = log.getFrom();
			} else {
				laddress = log.getTo();
				direction.setImageResource(R.drawable.history_call_outgoing);
			}

			LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(laddress);
			if (contact != null) {
				// The display name is set to the matching contact's full name, or cleared, so the
				// row shows the current contact name or the bare address.
				laddress.setDisplayName(contact.getFullName());
			} else {
				laddress.setDisplayName(null);
			}

			address.setText(LinphoneUtils.getAddressDisplayName(laddress));

			TextView time = (TextView) view.findViewById(R.id.call_time);
			// Call duration in seconds, shown as a time of day
			cal.set(0, 0, 0, 0, 0, log.getCallDuration());
			time.setText(sdf.format(cal.getTime()));

			ImageView detail = (ImageView) view.findViewById(R.id.call_detail);
			// The row view is reused, so the log travels in the tag and the listener set on each
			// bind opens the detail of the log now shown.
			detail.setTag(log);
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinphoneCallLog data = (LinphoneCallLog) v.getTag();
					((LinphoneActivity)getActivity()).displayHistoryDetail(null, data);
				}
			});

			return view;
		}

		public Filter getFilter() {
			// One filter is created lazily and reused for every toggle.
			if (mFilter == null) {
				mFilter = new SimpleFilter();
			}
			return mFilter;
		}

		private class SimpleFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				// Taken from whatever mLogs holds at the first filter after a reload from the core,
				// then reused by every later filter until the next reload.
				if (mUnfilteredData == null) {
					mUnfilteredData = new ArrayList<LinphoneCallLog>(mLogs);
				}
				if (prefix == null || prefix.length() == 0) {
					// The snapshot instance itself is returned, and reloadCallLogs copies it into
					// mLogs.
					ArrayList<LinphoneCallLog> list = mUnfilteredData;
					results.values = list;
					results.count = list.size();
				} else {
					ArrayList<LinphoneCallLog> unfilteredValues = mUnfilteredData;
					int count = unfilteredValues.size();

					ArrayList<LinphoneCallLog> newValues = new ArrayList<LinphoneCallLog>(count);

					for (int i = 0; i < count; i++) {
						LinphoneCallLog log = unfilteredValues.get(i);
						if (log != null) {
							LinphoneCallLog.CallStatus status = log.getStatus();
							// Missed means incoming and not Success, the same rule as the missed
							// icon in getView.
							if (LinphoneCallLog.CallStatus.Success != status && log.getDirection() == CallDirection.Incoming) {
								newValues.add(log);
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				reloadCallLogs((List<LinphoneCallLog>) results.values);
				// Depending on the count, the adapter gets notifyDataSetChanged or
				// notifyDataSetInvalidated.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}
}
