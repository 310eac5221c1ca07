/*
 * Lets the user pick which of fourteen launcher entry components represents the app, then switches
 * them with AppUtils.disableComponent and enableComponent. loadLauncherOptions builds the option
 * list and finds the saved choice. Row taps track the pending choice and enable the save button
 * only while it differs from the saved one. Save disables every entry, enables the chosen one,
 * stores it and sets the lock type, then asks the user to restart.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.AppNameAdapter;
import com.zennovan.photoalbum.data.ChangeAppInfo;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dutil.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangeAppnameActivity extends BaseActivityForPrivacy{

    private ListView listView;
    private AppNameAdapter appAdapter;
    private List<ChangeAppInfo> appInfos = new ArrayList<>();

    /**
     * Index in appInfos of the entry stored under launcher_classname, or -1 when the stored name
     * matches none of the entries.
     */
    private int currentIndex = -1;
    /**
     * The pending choice moves only when a row is tapped, and save is enabled only while it
     * differs from currentIndex. So by the time save runs, it is a real row position, even if
     * currentIndex is -1.
     */
    private int selectedIndex = -1;

    private void setupList() {
        titleText.setText(R.string.app_name_launcher_title);
        backIcon.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.btn_title_save);
        actionButton.setEnabled(false);
        actionButton.setVisibility(View.VISIBLE);


        listView = findViewById(R.id.listView_app_name);
        appAdapter = new AppNameAdapter(activityContext, appInfos);
        listView.setAdapter(appAdapter);
    }

    /**
     * Called after setupList because it ends by marking the selection on appAdapter, which
     * setupList creates. In list order, each entry's class name is the package name plus
     * .activity.LuncherActivity and a suffix: none for the first, then 2 to 14 for the rest.
     */
    private void loadLauncherOptions() {
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity", getResources().getString(R.string.app_name), R.mipmap.launcher_vault));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity2", getResources().getString(R.string.app_name_calc), R.mipmap.launcher_calc));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity3", getResources().getString(R.string.app_name_weather), R.mipmap.launcher_weather));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity4", getResources().getString(R.string.app_name_news), R.mipmap.launcher_news));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity5", getResources().getString(R.string.app_name_translate), R.mipmap.launcher_translate));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity6", getResources().getString(R.string.app_name_notes), R.mipmap.launcher_notes));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity7", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_bq_bd));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity8", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_bq_touch));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity9", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_xzbq));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity10", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_music_bd));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity11", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_music_touch));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity12", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_yybd));

        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity13", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_icon_triangle));
        appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity14", getResources().getString(R.string.app_gallery_emoticon), R.mipmap.launch_icon_cart));

        String savedClassName = prefs.getString("launcher_classname", "");
        for (int i = 0; i < appInfos.size(); i++) {
            if(appInfos.get(i).getActivityClassName().equals(savedClassName)) {
                currentIndex = i;
                break;
            }
        }
        selectedIndex = currentIndex;
        appAdapter.setSelectedPosition(selectedIndex);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartForDiskActivity is disabled along with every listed entry, so after saving,
                // the chosen entry is the only one of these left enabled.
                AppUtils.disableComponent(activityContext, new ComponentName(activityContext, "com.zennovan.photoalbum.activity.StartForDiskActivity"));

                for (ChangeAppInfo appInfo : appInfos) {
                    AppUtils.disableComponent(activityContext, new ComponentName(activityContext, appInfo.getActivityClassName()));
                }

                // The choice is committed synchronously before the chosen component is enabled.
                prefs.edit().putString("launcher_classname", appInfos.get(selectedIndex).getActivityClassName()).commit();

                //确保先disable所有启动器之后再enable
                AppUtils.enableComponent(activityContext, new ComponentName(activityContext, appInfos.get(selectedIndex).getActivityClassName()));

                // Positions 6 to 13, the entries LuncherActivity7 to LuncherActivity14, store lock
                // type 1, which BaseActivityForPrivacy maps to CalcActivity; positions 0 to 5
                // store 0. For example, picking LuncherActivity2 stores 0 even though its label is
                // app_name_calc.
                if(selectedIndex >= 6){
                    // 计算器
                    prefs.edit().putInt(AppConstants.keyLockType, 1).commit();
                }else{
                    prefs.edit().putInt(AppConstants.keyLockType, 0).commit();
                }

                showRestartDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedIndex = position;
                appAdapter.setSelectedPosition(selectedIndex);
                // Tapping the entry that is already active disables save again, so a save always
                // changes the launcher.
                if(selectedIndex == currentIndex) {
                    actionButton.setEnabled(false);
                }else{
                    actionButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * 在保存成功后给用户重启应用的提示
     */
    private void showRestartDialog() {
        // The dialog cannot be cancelled, so its confirm button, which closes this screen, is the
        // only way out.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.gs_restart_for_setting)
                .setPositiveButton(R.string.btn_title_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_name_launcher);

        setupList();
        bindListeners();
        loadLauncherOptions();
        // Written every time this screen opens, whether or not anything is saved.
        prefs.edit().putBoolean("change_app_click",true).commit();
    }
}
