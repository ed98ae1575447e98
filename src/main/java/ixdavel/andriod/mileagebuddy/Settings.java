/*
 * Shows a settings list with three rows (distance unit, currency and about) and lets the user
 * change the first two through dialogs. Both values live in a private SharedPreferences file, so
 * each dialog writes its choice there and then replaces the screen in main_frame with a new
 * Settings, whose onCreate reads the stored values again. The distance change passes through two
 * dialogs. DistanceDialogFragment edits the unit fields of the Settings that showed it, and
 * UpdateDBDistanceDialogFragment then passes the new and old unit to that Settings'
 * DatabaseInterface when the user chooses to convert. The about row starts the About activity.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Settings extends ListFragment {

	/**
	 * Cached in onCreate and used by the click handler and the adapter. The nested dialogs reach
	 * dbInter and the unit fields through the target Settings.
	 */
	private Activity mainActivity;
	private DatabaseInterface dbInter;

	private String distHead;
	private String abtHead;
	private String currHead;
	
	/**
	 * constant_dist holds the stored unit key (the miles or kilometers string), and disp_dist
	 * holds the label shown for it. prev_constant_dist is the unit that was stored when the
	 * distance dialog opened.
	 */
	private String constant_dist;
	private String curr;
	
	private String disp_dist;
	private String prev_constant_dist;

	private String distDesc;
	private String currDesc;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mainActivity = getActivity();
		dbInter = new DatabaseInterface(mainActivity);

		distHead = getString(R.string.dist_head);
		currHead = getString(R.string.curr_head);
		abtHead = getString(R.string.abt_btn);
		
		SharedPreferences SPObj = mainActivity.getSharedPreferences(getString(R.string.SPSettings), Context.MODE_PRIVATE);
		// When a key is missing, the defaults are the miles string for the unit and the usd string
		// for the currency.
		constant_dist = SPObj.getString(getString(R.string.SPCDist), getString(R.string.miles));
		curr = SPObj.getString(getString(R.string.SPCCurr), getString(R.string.usd));

		// Any stored unit other than the kilometers string is shown with the miles label.
		if(constant_dist != null && constant_dist.equals(getString(R.string.kilometers)))
			disp_dist = getString(R.string.disp_kilometers);
		else
			disp_dist = getString(R.string.disp_miles);

		distDesc = getString(R.string.dist_desc);
		currDesc = getString(R.string.curr_desc);
		
		// Sets a static field on MainActivity and then asks the activity to rebuild its options
		// menu, so the menu reflects the new value.
		MainActivity.pos = 10;
		mainActivity.invalidateOptionsMenu();
	}

	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		((MileageBuddyApplication) mainActivity.getApplication()).sendScreenName(getString(R.string.ETScSettings));
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.settings, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// The three lists run in parallel: index i in each one forms row i. The adapter reads all
		// three by position, so they must be added in the same order and kept the same length.
		ArrayList<String> setHead = new ArrayList<String>();
		ArrayList<String> setVal = new ArrayList<String>();
		ArrayList<String> setDesc = new ArrayList<String>();

		setHead.add(distHead);
		setVal.add(disp_dist);
		setDesc.add(distDesc);
		
		setHead.add(currHead);
		setVal.add(curr);
		setDesc.add(currDesc);
		
		setHead.add(abtHead);
		// An empty value makes the adapter hide the value view, so the about row shows only its
		// heading and description.
		setVal.add("");
		setDesc.add("");

		SettingListAdapter aa = new SettingListAdapter(mainActivity, R.layout.list_set, setHead, setVal, setDesc);
		this.setListAdapter(aa);
	}

	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The row is chosen by its heading text, not by position. If two headings had the same
		// text, the first matching branch would always win.
		TextView tvHead = (TextView) v.findViewById(R.id.textViewSetHead);		
		String head = tvHead.getText().toString();
		
		if(head.equals(distHead))
		{
			DialogFragment distAlert = new DistanceDialogFragment();
			// Setting the target lets the distance dialog, and the update dialog it opens, read
			// and write this Settings' unit fields and reach its dbInter.
			distAlert.setTargetFragment(this, 0);
			distAlert.show(getFragmentManager().beginTransaction(), "menu alert");
		}
		else if(head.equals(currHead))
		{
			DialogFragment currAlert = new CurrDialogFragment();
			// The currency dialog reads and writes the preferences itself, so it needs no target
			// fragment.
			currAlert.show(getFragmentManager().beginTransaction(), "menu alert");
		}
		else if(head.equals(abtHead))
		{
			Intent i = new Intent(mainActivity, About.class);
			mainActivity.startActivity(i);
		}
	}



	public static class CurrDialogFragment extends DialogFragment 
	{
		/**
		 * Filled once when the fragment object is built. Each entry ends in " - " and a
		 * three-letter code, which is the part that is stored.
		 */
		private CharSequence[] menu = CurrencyList();

		String prev_curr = null;
		private String val = null;
		SharedPreferences SPObj;

		public Dialog onCreateDialog(Bundle b) 
		{
			final Activity mainActivity = getActivity();
			SPObj = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
			prev_curr = SPObj.getString(mainActivity.getString(R.string.SPCCurr), mainActivity.getString(R.string.usd));

			int i;
			// Stays -1 when the stored code matches no entry, and the dialog then opens with
			// nothing checked.
			int sel_curr = -1;
			for(i=0; i<menu.length;i++)
			{
				// Compares the last three characters of each entry with the stored code. For
				// example, "U.S. Dollar - USD" gives "USD".
				if(prev_curr.equals(menu[i].toString().substring(menu[i].toString().length()-3)))
				{
					sel_curr = i;
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(mainActivity.getString(R.string.menu_title)); //set title

			builder.setSingleChoiceItems(menu, sel_curr, new DialogInterface.OnClickListener() //set items to display
			{
				// Called when an item is Checked
				public void onClick(DialogInterface dialog, int which)
				{
					// val is set only when an item is tapped. If the user presses Set without
					// tapping, it is still null.
					val = menu[which].toString().substring(menu[which].toString().length()-3);
				}
			}
					);

			builder.setPositiveButton(mainActivity.getString(R.string.set), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					// A null val (nothing tapped) or the code already stored means nothing is
					// written. The dialog closes anyway.
					if(val == null || val.equals(prev_curr))
					{
						//if no change in value
						//return here
					}
					else
					{
						SharedPreferences.Editor SPEditor = SPObj.edit();
						SPEditor.putString(mainActivity.getString(R.string.SPCCurr), val);
						// commit writes synchronously, so the new Settings created just below
						// reads the new currency in its onCreate.
						SPEditor.commit();

						// Replacing the screen with a new Settings rebuilds the list, so the
						// currency row shows the saved code.
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment s = new Settings();
						ft.replace(R.id.main_frame, s);
						ft.commit();
					}
				}
			}
					);

			builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() //close the alert
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}
					);


			return builder.create();
		}

		private CharSequence[] CurrencyList()
		{
			CharSequence[] currList = {"Afghan afghani - AFN", "Albanian lek - ALL", "Algerian dinar - DZD", "Angolan kwanza - AOA",
					"Argentine peso - ARS", "Armenian dram - AMD", "Aruban florin - AWG", "Australian dollar - AUD",
					"Azerbaijani manat - AZN", "Bahamian dollar - BSD", "Bahraini dinar - BHD", "Bangladeshi taka - BDT",
					"Barbadian dollar - BBD", "Belarusian ruble - BYR", "Belize dollar - BZD", "Bhutanese ngultrum - BTN",
					"Bolivian boliviano - BOB", "Bosnia and Herzegovina konvertibilna marka - BAM", "Botswana pula - BWP",
					"Brazilian real - BRL", "British pound - GBP", "Brunei dollar - BND", "Bulgarian lev - BGN",
					"Burundi franc - BIF", "Cambodian riel - KHR", "Canadian dollar - CAD", "Cape Verdean escudo - CVE",
					"Cayman Islands dollar - KYD", "Central African CFA franc - XAF", "Central African CFA franc - GQE",
					"CFP franc - XPF", "Chilean peso - CLP", "Chinese renminbi - CNY", "Colombian peso - COP",
					"Comorian franc - KMF", "Congolese franc - CDF", "Costa Rican colon - CRC", "Croatian kuna - HRK",
					"Cuban peso - CUC", "Czech koruna - CZK", "Danish krone - DKK", "Djiboutian franc - DJF",
					"Dominican peso - DOP", "East Caribbean dollar - XCD", "Egyptian pound - EGP", "Eritrean nakfa - ERN",
					"Estonian kroon - EEK", "Ethiopian birr - ETB", "European euro - EUR", "Falkland Islands pound - FKP",
					"Fijian dollar - FJD", "Gambian dalasi - GMD", "Georgian lari - GEL", "Ghanaian cedi - GHS", 
					"Gibraltar pound - GIP", "Guatemalan quetzal - GTQ", "Guinean franc - GNF", "Guyanese dollar - GYD",
					"Haitian gourde - HTG", "Honduran lempira - HNL", "Hong Kong dollar - HKD", "Hungarian forint - HUF",
					"Icelandic krona - ISK", "Indian rupee - INR", "Indonesian rupiah - IDR", "Iranian rial - IRR",
					"Iraqi dinar - IQD", "Israeli new sheqel - ILS", "Jamaican dollar - JMD", "Japanese yen - JPY",
					"Jordanian dinar - JOD", "Kazakhstani tenge - KZT", "Kenyan shilling - KES", "Kuwaiti dinar - KWD",
					"Kyrgyzstani som - KGS", "Lao kip - LAK", "Latvian lats - LVL", "Lebanese lira - LBP", 
					"Lesotho loti - LSL", "Liberian dollar - LRD", "Libyan dinar - LYD", "Lithuanian litas - LTL",
					"Macanese pataca - MOP", "Macedonian denar - MKD", "Malagasy ariary - MGA", "Malawian kwacha - MWK",
					"Malaysian ringgit - MYR", "Maldivian rufiyaa - MVR", "Mauritanian ouguiya - MRO", "Mauritian rupee - MUR",
					"Mexican peso - MXN", "Moldovan leu - MDL", "Mongolian tugrik - MNT", "Moroccan dirham - MAD",
					"Mozambican metical - MZM", "Myanma kyat - MMK", "Namibian dollar - NAD", "Nepalese rupee - NPR",
					"Netherlands Antillean gulden - ANG", "New Taiwan dollar - TWD", "New Zealand dollar - NZD",
					"Nicaraguan cordoba - NIO", "Nigerian naira - NGN", "North Korean won - KPW", "Norwegian krone - NOK",
					"Omani rial - OMR", "Paanga - TOP", "Pakistani rupee - PKR", "Panamanian balboa - PAB",
					"Papua New Guinean kina - PGK", "Paraguayan guarani - PYG", "Peruvian nuevo sol - PEN", 
					"Philippine peso - PHP", "Polish zloty - PLN", "Qatari riyal - QAR", "Romanian leu - RON",
					"Russian ruble - RUB", "Rwandan franc - RWF", "Saint Helena pound - SHP", "Samoan tala - WST",
					"Sao Tome and Principe dobra - STD", "Saudi riyal - SAR", "Serbian dinar - RSD", "Seychellois rupee - SCR",
					"Sierra Leonean leone - SLL", "Singapore dollar - SGD", "Slovak koruna - SKK", "Solomon Islands dollar - SBD",
					"Somali shilling - SOS", "South African rand - ZAR", "South Korean won - KRW", "Special Drawing Rights - XDR",
					"Sri Lankan rupee - LKR", "Sudanese pound - SDG", "Surinamese dollar - SRD", "Swazi lilangeni - SZL",
					"Swedish krona - SEK", "Swiss Franc - CHF", "Syrian pound - SYP", "Tajikistani somoni - TJS",
					"Tanzanian shilling - TZS", "Thai baht - THB", "Trinidad and Tobago dollar - TTD", "Tunisian dinar - TND",
					"Turkish new lira - TRY", "Turkmen manat - TMM", "UAE dirham - AED", "Ugandan shilling - UGX",
					"Ukrainian hryvnia - UAH", "Uruguayan peso - UYU", "U.S. Dollar - USD", "Uzbekistani som - UZS", 
					"Vanuatu vatu - VUV", "Venezuelan bolivar - VEB", "Vietnamese dong - VND", "West African CFA franc - XOF", 
					"Yemeni rial - YER", "Zambian kwacha - ZMK", "Zimbabwean dollar - ZWD"};

			return currList;
		}
	}

	
	
	/**
	 * Static, so the framework can re-create it after a rotation. It reads and sets the unit
	 * fields of its target, the Settings that showed it.
	 */
	public static class DistanceDialogFragment extends DialogFragment 
	{	
		SharedPreferences SPObj;

		public Dialog onCreateDialog(Bundle b) 
		{
			final Activity mainActivity = getActivity();
			// Requires that a Settings was set as the target before showing, as onListItemClick
			// does. Without it the field accesses below would fail.
			final Settings settings = (Settings) getTargetFragment();
			final CharSequence[] menu = {mainActivity.getString(R.string.disp_kilometers), mainActivity.getString(R.string.disp_miles)};
			SPObj = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
			// Kept in the target Settings rather than locally so UpdateDBDistanceDialogFragment can
			// still pass the old unit after this dialog closes.
			settings.prev_constant_dist = SPObj.getString(mainActivity.getString(R.string.SPCDist), mainActivity.getString(R.string.miles));
			// Starting constant_dist from the stored unit means an earlier tap in a dialog that
			// was cancelled does not count as a change when Set is pressed.
			settings.constant_dist = settings.prev_constant_dist;
			int sel_opt;
			// Item 0 is kilometers and item 1 is miles, matching the order of menu above.
			if(settings.prev_constant_dist.equals(mainActivity.getString(R.string.kilometers)))
				sel_opt=0;
			else
				sel_opt=1;

			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(mainActivity.getString(R.string.menu_title)); //set title

			builder.setSingleChoiceItems(menu, sel_opt, new DialogInterface.OnClickListener() //set items to display
			{
				// Called when an item is Checked
				public void onClick(DialogInterface dialog, int which)
				{
					// Tapping an item changes the target Settings' fields immediately. Pressing
					// Set only decides whether they are saved. If nothing is tapped, constant_dist
					// keeps the stored unit read when the dialog opened.
					settings.disp_dist = menu[which].toString();

					// Maps the chosen label back to the unit key that is stored.
					if(settings.disp_dist != null && settings.disp_dist.equals(getString(R.string.disp_kilometers)))
						settings.constant_dist = getString(R.string.kilometers);
					else
						settings.constant_dist = getString(R.string.miles);
				}
			}
					);

			builder.setPositiveButton(mainActivity.getString(R.string.set), new DialogInterface.OnClickListener()
			{
				
				public void onClick(DialogInterface dialog, int which)
				{
					// No write happens if the unit key is unchanged, either because nothing was
					// tapped or because the same unit was picked again.
					if(settings.prev_constant_dist.equals(settings.constant_dist))
					{
						//if no change in value
						//return here
					}
					else
					{
						SharedPreferences.Editor SPEditor = SPObj.edit();
						SPEditor.putString(mainActivity.getString(R.string.SPCDist), settings.constant_dist);
						// The new unit is saved before the conversion question appears, so it
						// stays saved whichever button the user then presses.
						SPEditor.commit();

						/** ask whether stored distances should be converted to the new unit */
						
						DialogFragment distUpdateDB = new UpdateDBDistanceDialogFragment();
						// Passes the same Settings as target, so the next dialog still has both
						// the old and the new unit.
						distUpdateDB.setTargetFragment(settings, 0);
						distUpdateDB.show(getFragmentManager().beginTransaction(), "update db");
					}
				}
			}
					);

			builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() //close the alert
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			}
					);


			return builder.create();
		}
	}


	
	/**
	 * Asks whether stored distances should be converted. Either answer then rebuilds the settings
	 * screen.
	 */
	public static class UpdateDBDistanceDialogFragment extends DialogFragment 
	{	
		public Dialog onCreateDialog(Bundle b) 
		{
			final Activity mainActivity = getActivity();
			final Settings settings = (Settings) getTargetFragment();
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(mainActivity.getString(R.string.convert_msg));

			builder.setPositiveButton(mainActivity.getString(R.string.convert_yes_btn), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Passes the new unit first and the old unit second, both read from the target
					// Settings.
					settings.dbInter.updateDistChange(settings.constant_dist, settings.prev_constant_dist); //switching distance
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment s = new Settings();
					ft.replace(R.id.main_frame, s);
					ft.commit();
				}
			}
					);

			builder.setNegativeButton(mainActivity.getString(R.string.convert_no_btn), new DialogInterface.OnClickListener() //close the alert
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// No conversion is done. The screen is still replaced so the distance row
					// shows the unit that was just saved.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment s = new Settings();
					ft.replace(R.id.main_frame, s);
					ft.commit();
				}
			}
					);


			return builder.create();
		}
	}


	
	/**
	 * Binds each row of the settings list from the three parallel lists the fragment builds.
	 */
	private class SettingListAdapter extends ArrayAdapter<String>
	{
		private ArrayList<String> head;
		private ArrayList<String> val;
		private ArrayList<String> desc;
		
		private LayoutInflater myInflator;

		public SettingListAdapter(Context ctx, int rowView, ArrayList<String> head, ArrayList<String> val, ArrayList<String> desc) 
		{
			// The superclass gets only the heading list, so the row count is its size. val and
			// desc must be at least as long.
			super(ctx, rowView, head);

			this.head = head;
			this.val = val;
			this.desc = desc;

			myInflator = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Each call inflates a new row from list_set and does not use convertView.
			View view = myInflator.inflate(R.layout.list_set, null);
			
			TextView tvHead = (TextView) view.findViewById(R.id.textViewSetHead);
			tvHead.setText(head.get(position));
			
			TextView tvVal = (TextView) view.findViewById(R.id.textViewSetVal);
			// An empty value hides the value view completely (GONE), so it takes no space in the
			// row.
			if(val.get(position).equals(""))
				tvVal.setVisibility(View.GONE);
			else
				tvVal.setText(val.get(position));
			
			TextView tvDesc = (TextView) view.findViewById(R.id.textViewSetDesc);
			// The description is always set, even when it is an empty string.
			tvDesc.setText(desc.get(position));
			
			return view;
		}
	}
}
