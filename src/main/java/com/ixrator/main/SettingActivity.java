/*
 * Shows a settings list built from the settingmenu string array and acts on a row when it is
 * clicked or when Enter or D-pad centre is pressed on it. Row 0 toggles a stored
 * hardware-acceleration flag, row 1 toggles a parental lock after a password check, and row 2
 * clears the stored favorite channels. Rows 3 to 5 only log. A switch's state lives both in the
 * SettingItem's visible field and in shared preferences as a "true"/"false" string, and each
 * toggle updates both and then refreshes the adapter.
 */
package com.ixrator.main;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrator.R;
import com.ixrator.adapter.SettingAdapter;
import com.ixrator.model.SettingItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

	ListView m_ctr_list;
    ArrayList<SettingItem> m_list;
    SettingAdapter s_adapter;
	public int curIndex;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

        m_ctr_list = findViewById(R.id.m_list);
        m_ctr_list.setDividerHeight(0);
        m_ctr_list.setBackgroundResource(R.color.trans);

		initList();
		SetKeyListener();
	}

	private void initList() {
		curIndex = 0;
		String[] menus = getResources().getStringArray(R.array.settingmenu);
		m_list = new ArrayList<SettingItem>();
		for (int i=0; i<menus.length; i++) {
			Log.i("start", String.valueOf(i));
			SettingItem item = new SettingItem();
			item.label = menus[i];
			if(i == 0) {
				// The flag is stored as a string, and any value without "false" counts as on. The
				// default "false" means off on first run.
				item.visible = !Utils.getSharePreferenceValue(this, "HWAccelaration", "false").contains("false");
			} else if(i == 1) {
				item.visible = !Utils.getSharePreferenceValue(this, "ParentalLock", "false").contains("false");
			}
			m_list.add(item);
		}

		// The adapter holds m_list, so changing an item's visible field and calling
		// notifyDataSetChanged redraws that row's switch.
		s_adapter = new SettingAdapter(this, R.layout.row_switch_list, m_list);

		AddSwitch();

		m_ctr_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				DoAction(index);
            }
        });
	}

	private void AddSwitch(){
		m_ctr_list.setAdapter(s_adapter);
	}

	public void DoAction(int index) {
        switch (index) {
            case 0:
                Log.i("Action=", "HW ACCELERATION");
                // Flips the in-memory state first, then stores it as "true" or "false".
                m_list.get(index).visible = !m_list.get(index).visible;
                Utils.setSharePreferenceValue(this, "HWAccelaration", String.valueOf(m_list.get(index).visible));
				s_adapter.notifyDataSetChanged();
                break;
            case 1:
                Log.i("Action=", "Parental Lock");
                ShowPassDialog();
                break;
            case 2:
                Log.i("Action=", "Reset Favorites Guide");
                // Clears the in-memory favorites and the saved copy together so that the two
                // match.
                AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
                Utils.setSharePreferenceValue(this, "FavoriteArray", "");
                Toast.makeText(this, "Favorite Channels Reset.", Toast.LENGTH_LONG).show();
                break;
            // Rows 3 to 5 only write a log line.
            case 3:
                Log.i("Action=", "Reset Favorites on the Matrix");
                break;
            case 4:
                Log.i("Action=", "Real Debrid");
                break;
            case 5:
                Log.i("Action=", "Trakt Tv");
                break;
        }
    }

	public void SetKeyListener() {

        View.OnKeyListener mOnKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    // The down event is consumed, and finish runs on the release.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
					Log.i("finish", "finish");
					finish();
					break;

				case KeyEvent.KEYCODE_MENU:
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;

					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
					Log.i("Enter", m_list.get(m_ctr_list.getSelectedItemPosition()).label);
					DoAction(m_ctr_list.getSelectedItemPosition());

					break;

            }
            return false;

        };

		// Clears focus from the whole window, then makes the list focusable and gives it the key
		// listener so remote keys reach it.
		findViewById(R.id.activity_setting).getRootView()
				.clearFocus();
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findViewById(R.id.m_list).setFocusable(true);
		findViewById(R.id.m_list).setOnKeyListener(mOnKeyListener);
	}

    public void ShowPassDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.pass_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText passText = promptView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
            // Compared with the password held in Utils.userInfo; while no user info is loaded,
            // every attempt fails.
            boolean result = Utils.userInfo != null && passText.getText().toString().equals(Utils.userInfo.password);
			// AlertDialog buttons dismiss the dialog after this handler runs, so a wrong password
			// closes it and the row must be chosen again.
			if(!result) {
                Toast.makeText(getBaseContext(), "Wrong Password, Input again", Toast.LENGTH_SHORT).show();
                return;
            }
			// Boolean.valueOf reads only "true", in any letter case, as true, so any other stored
			// value turns the lock on here. The row's visible flag is flipped separately, and the
			// two stay in step while the preference holds "true" or "false".
			boolean lock = !Boolean.valueOf(Utils.getSharePreferenceValue(SettingActivity.this, "ParentalLock", "false"));
            m_list.get(1).visible = !m_list.get(1).visible;
            Utils.setSharePreferenceValue(SettingActivity.this, "ParentalLock", lock ? "true" : "false");
			s_adapter.notifyDataSetChanged();
        }).setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }
}
