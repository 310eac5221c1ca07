/*
 * Shows the stored capture records and lets the user view one, delete one or clear them all.
 * onResume reloads every CaptureInfoDB row through LitePal, newest id first, hands the list to the
 * adapter and sets the title and clear button from the count. Deleting removes both the image file
 * at the record's path and its database row, then updates the adapter and title. Tapping a row
 * opens GestureImagePagerActivity on that image alone.
 */
package com.zennovan.photoalbum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.CaptureAdapter;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.data.CaptureInfoDB;
import com.zennovan.photoalbum.dutil.AppUtils;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

public class CaptureRecordActivity extends BaseActivityForPrivacy{
    private ListView listView;
    private CaptureAdapter captureAdapter;
    private List<CaptureInfoDB> captures;

    private int selectedPosition;

    /**
     * Runs in onCreate, before onResume has loaded any records, so the adapter is built while
     * captures is still null; onResume supplies the items later.
     */
    private void setupList() {
        backIcon.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.btn_title_clear);

        listView = findViewById(R.id.listView_capture);

        captureAdapter = new CaptureAdapter(activityContext, captures);
        listView.setAdapter(captureAdapter);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a back key press and routes it through onKeyDown, so the back icon
                // behaves like the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearAllDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                CaptureInfoDB ci = captureAdapter.getItems().get(pos);
                Intent intent = new Intent(activityContext, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                // Only the tapped image is passed, so the pager starts on that single entry.
                bundle.putStringArray("intent_images", new String[]{ci.getPath()});
                bundle.putInt("intent_position", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // A click on the imageView_doll view inside a row, unlike a tap on the row itself, records
        // the row position and asks to delete that one record.
        captureAdapter.setOnItemClickListener(R.id.imageView_doll, new SimpleListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View parent, View view, Integer position, Object item) {
                // Kept in a field because the delete dialog reads it later, when its confirm
                // button is pressed.
                selectedPosition = position;
                showDeleteItemDialog();
            }
        });
    }

    private void showClearAllDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.zk_clear_capture_tip)
                .setPositiveButton(R.string.btn_title_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Each file path in the list loaded by onResume is deleted first, then
                        // every CaptureInfoDB row is dropped with one deleteAll call.
                        for (CaptureInfoDB ci : captures) {
                            new File(ci.getPath()).delete();
                        }
                        LitePal.deleteAll(CaptureInfoDB.class);

                        // The adapter is emptied and the title goes back to its form without a
                        // count; the clear button is hidden because nothing is left to clear.
                        captureAdapter.setItems(null);
                        titleText.setText(R.string.title_capture_records);
                        actionButton.setVisibility(View.GONE);

                    }
                })
                .setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showDeleteItemDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
        builder.setMessage(R.string.zk_del_capture_tip)
                .setPositiveButton(R.string.btn_title_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Looks up the record by the position saved when the doll icon was
                        // clicked, so it must be read before the adapter removes that position.
                        CaptureInfoDB ci = captureAdapter.getItems().get(selectedPosition);

                        new File(ci.getPath()).delete();
                        LitePal.delete(CaptureInfoDB.class, ci.getID());

                        captureAdapter.remove(selectedPosition);

                        // While records remain, the title shows the count formatted into
                        // title_capture_records_count; at zero it falls back to the plain title
                        // and hides the clear button, the same rule onResume applies.
                        if (captures.size() > 0) {
                            titleText.setText(getResources().getString(R.string.title_capture_records_count, captures.size()));
                            actionButton.setVisibility(View.VISIBLE);
                        } else {
                            titleText.setText(R.string.title_capture_records);
                            actionButton.setVisibility(View.GONE);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_records);

        setupList();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so records added while this screen was in the background
        // appear on return. For example, ids 3, 7 and 5 are listed as 7, 5, 3.
        captures = LitePal.order("id desc").find(CaptureInfoDB.class);
        if (captures.size() > 0) {
            titleText.setText(getResources().getString(R.string.title_capture_records_count, captures.size()));
            actionButton.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(R.string.title_capture_records);
            actionButton.setVisibility(View.GONE);
        }

        captureAdapter.setItems(captures);
    }

}
