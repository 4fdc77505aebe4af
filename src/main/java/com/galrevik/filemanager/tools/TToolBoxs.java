/*
 * Shows a tools screen with three rows: one opens the remount dialog, and two open the hosts file
 * and build.prop in the text editor. The editor rows are gated on root. They open only when the
 * device has root and root is enabled in settings; they ask to enable root when only the first
 * holds, and otherwise show a warning. The backgrounds round the top of the first row and the
 * bottom of the last.
 */
package com.galrevik.filemanager.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.core.TRootServerStartup;
import com.galrevik.filemanager.notepad.NotepadActivity;
import com.galrevik.filemanager.ui.DialogBox;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.io.File;

public class TToolBoxs extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        initActionBar();
        
        initView();
    }
    
    private void initActionBar(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    private void initView(){
        ViewHolder holder = null;
        
        // remount
        holder = initViewHolder(R.id.remount);
        holder.title.setText(R.string.tools_remount);
        // The remount row is not gated here; root is checked inside the dialog when a remount is
        // attempted.
        holder.view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TRemountDialog.show(TToolBoxs.this, getSupportFragmentManager());
            }
        });

        holder.view.setBackgroundResource(R.drawable.list_corner_round_top);
        
        // hosts editor
        initEditor(R.id.host_edit, R.string.tool_host_edit, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), NotepadActivity.class);
                // The file is passed as a file URI with a plain-text type, so NotepadActivity
                // receives the path through its intent data.
                it.setDataAndType(Uri.fromFile(new File("/system/etc/hosts")), "text/plain");
                startActivity(it);
            }
        }, R.drawable.list_corner_shape);
        
        // build.prop editor
        initEditor(R.id.build_prop_edit, R.string.buildprop_host_edit, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), NotepadActivity.class);
                it.setDataAndType(Uri.fromFile(new File("/system/build.prop")), "text/plain");
                startActivity(it);
            }
        }, R.drawable.list_corner_round_bottom);

        
    }
    
    /**
     * Binds one editor row. The given clickListener is wrapped so it runs only after both root
     * checks pass, and the row gets the given background.
     */
    private void initEditor(int viewId, int titleResId, final View.OnClickListener clickListener, int backgroundResId){
        ViewHolder holder = initViewHolder(viewId); 
        holder.title.setText(titleResId);
        holder.view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TRootChecker rootChecker = TRootChecker.getSingleton();
                boolean isRootOpened = SpConfig.isRootOpened(getBaseContext());
                if(rootChecker.isRootEnvironment() && isRootOpened){
                    clickListener.onClick(v);
                } else {
                    // Root exists but is switched off in settings, so the user is sent to enable
                    // it instead of seeing the no-root warning.
                    if(rootChecker.isRootEnvironment() && !isRootOpened){
                        TRootServerStartup.openRootExplorer(TToolBoxs.this);
                    } else {
                        DialogBox.createMessageDialog(TToolBoxs.this, R.string.warning, 
                                R.string.editor_host_failed_no_root).show();
                    }
                }
            }
        });
        
        holder.view.setBackgroundResource(backgroundResId);
    }
    
    class ViewHolder {
        public TextView title;
        public TextView second;
        private View view;
    }
    
    /**
     * Takes the id of a row in activity_tools and finds its title and text2 views inside that row,
     * not in the whole activity.
     */
    private ViewHolder initViewHolder(int layoutResId){
        View v = findViewById(layoutResId);
        ViewHolder holder = new ViewHolder();
        holder.view = v;
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.second = (TextView)v.findViewById(R.id.text2);
        
        return holder;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                isHandled = true;
                break;
            }
        }
        
        // Only the Up button is consumed, closing this screen; other items go to the base
        // activity.
        return isHandled ? true : super.onOptionsItemSelected(item);
    }
}
