package com.quavonor.bubble.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.apps.AppInfo;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Similar to {@link BluetoothMultiSelectListPreference}
 */

public class AppsListPreference extends DialogPreference 
{
	/**
	 * Entries are the labels shown. entryValues are what gets stored. Both hold the app label, so
	 * the selection is stored by label.
	 */
	private CharSequence[] entries;
	CharSequence[] entryValues;
	private Set persistedApps = new HashSet();
	Set pendingApps = new HashSet();
	boolean changed;
	private ListProvider appLister;
	private Context context;

	public AppsListPreference(Context context)
	{
		this(context, null);
	}

	public AppsListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		
		
		// use an arbitrary number of size if there is no underlying list
		entries = new CharSequence[1];
		entryValues = new CharSequence[1];
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 	// prior to api level 8
		{
			appLister = new RunningAppChecker(this.context);
		}
		else
		{
			appLister = new RunningAppDetector(this.context);
		}
	}
	
	
	/**
	 * Replaces the in-memory selection and then writes it under "apps_white_list_settings". API
	 * 11+ stores a string set. Older APIs store a JSON array string.
	 */
	private void persistSelection(Set selectedValues) 
	{
		persistedApps.clear();
		persistedApps.addAll(selectedValues);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			SharedPreferences.Editor sEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			// The removal is committed on its own before the new set is written and committed.
			sEditor.remove("apps_white_list_settings");
			sEditor.commit();
			sEditor.putStringSet("apps_white_list_settings", selectedValues);
			sEditor.commit();
		}
		else
		{
			ArrayList appArrList = toArrayList(selectedValues);
			saveAppList(getContext(), "apps_white_list_settings", appArrList);
		}	
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		super.onPrepareDialogBuilder(builder);
		
		// With an empty list, the previous arrays, or the placeholders, stay in place.
		ArrayList appArrList = appLister.getItems();
		if (appArrList.size() > 0)
		{
			entries = new CharSequence[appArrList.size()];
			entryValues = new CharSequence[appArrList.size()];
			int i = 0;
			
			for (AppInfo ia : (ArrayList<AppInfo>) appArrList)
			{
				entries[i] = ia.label;
				entryValues[i] = ia.label;
				i++;
			}
		}
		
		if (entries == null || entryValues == null) 
		{
			throw new IllegalStateException( "MultiSelectListPreference requires an entries array and an entryValues array"
			);
		}
		
		// Reloads the stored selection, so the check marks reflect storage rather than picks from
		// a dialog that was cancelled.
		onSetInitialValue(true, null);
		boolean[] checkedItems = buildCheckedState();		// set the check status according to the persisted selection
		// With no apps, the plain list has no listener. pendingApps and changed stay untouched, so
		// closing with OK persists nothing.
		if (appArrList.size() <= 0)
		{
			builder.setItems(entries, null);	// corner case scenario of not let in any package names into listview
		}
		else
		{
			builder.setMultiChoiceItems(entries, checkedItems, new AppsSelectionListener(this));
			// Pending starts as a copy of the persisted set. The listener edits only this copy.
			pendingApps.clear();
			pendingApps.addAll(persistedApps);	// copy all persisted values to a set as pending
		}
	}
	
	
	private boolean[] buildCheckedState() 
	{
		CharSequence[] items = entryValues;
		int nItems = items.length;
		Set values = persistedApps;						// containing all persisted values/app names
		boolean[] result = new boolean[nItems];
		for (int i = 0; i < nItems; i++) 
		{
			result[i] = values.contains(items[i]);		// if the value-app name in 'entires' already present in 'persistedValue'
		}
		return result;
	}

	
	/**
	 * List selections are only ever persisted when the dialog is closed with the positive result 
	 * code/callback. This way the dialog can be canceled without affecting any previous settings.
	 */
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);

		// Persists only on OK and only if some toggle changed the pending set. Toggling an item on
		// and then off still counts as changed.
		if (positiveResult && changed) 
		{
			Set values = pendingApps;
			if (shouldPersist()) 
			{
				persistSelection(values);
			}
			// callChangeListener() called in order to notify the system that a potential preference change is about to take place. 
			callChangeListener(values);
		}
		// Reset, so the next dialog starts unchanged, whatever the result was.
		changed = false;
	}
	
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		super.onSetInitialValue(restoreValue, defaultValue);
		
		if (restoreValue) 
		{
			if (shouldPersist()) 
			{
				// restore persisted selection
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					Set storedSet = PreferenceManager.
									getDefaultSharedPreferences(getContext()).
									getStringSet("apps_white_list_settings", new HashSet());
					persistSelection(storedSet);	// selection already persisted
				}
				else
				{
					ArrayList appArrayList = loadAppList(getContext(), "apps_white_list_settings");
					persistSelection(toHashSet(appArrayList));	// selection already persisted
				}
			} 
			else 
			{
				persistSelection((Set) defaultValue);
			}
		} 
		else 
		{
			persistSelection((Set) defaultValue);
		}
	}
	
	
	/**
	 * Various converter methods, storing lists as JSON arrays in the preferences
	 */
	
	public static void saveAppList(Context context, String key, ArrayList appList)
	{
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    JSONArray jsonArr = new JSONArray();
	    
	    for (int i=0; i<appList.size(); i++)
	    {
	    	jsonArr.put(appList.get(i));
	    }
	    
	    if (!appList.isEmpty())
	    {
	    	edit.putString(key, jsonArr.toString());
	    }
	    else
	    {
	    	edit.putString(key, null);
	    }
	    
	    edit.commit();
	}

	
	/**
	 * A missing key returns an empty list. Malformed JSON fails in the JSONArray constructor, so
	 * the result is also an empty list.
	 */
	public static ArrayList loadAppList(Context context, String key)
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    String json = prefs.getString(key, null);
	    ArrayList urls = new ArrayList();
	    
	    if (json != null) 
	    {
	        JSONArray urlArr;
	
			try 
			{
				urlArr = new JSONArray(json);
				for (int i=0; i < urlArr.length(); i++)
				{
		            urls.add(urlArr.optString(i));
		        }
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
	    }
	    return urls;
	}
	
	
	/**
	 * The list order follows the set's iteration order, which HashSet does not fix.
	 */
	public static ArrayList toArrayList(Set s) 	// HashSet => ArrayList
	{  
		ArrayList list = new ArrayList();
	
		Iterator i = s.iterator();
		while(i.hasNext())
			list.add(i.next());
	
	return list;
	}
	
	
	/**
	 * Duplicate entries in the list collapse to one.
	 */
	public static Set toHashSet(ArrayList list) 	// ArrayList => HashSet
	{  
		Set s = new HashSet();
	
		Iterator i = list.iterator();
		while (i.hasNext())
			s.add(i.next());
		return s;
	}	
}
