/*
 * Browses external storage so the user can pick a file path for opening or saving. The mode and
 * the extension filter come from the shared filebrowser_type and filebrowser_filter fields. The
 * chosen path is written to filebrowser_path before finish(), and cancelling leaves it empty.
 * level counts updateList() calls so the back button can step up one directory or leave.
 */
package eu.lorvanix.windwisertools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserActivity extends ActivityBase {

	private String path_root;
	private String path_curr;
	private File file_curr;
	/**
	 * Goes up by one for each listing shown; the root listing is level 1.
	 */
	private int level;
	
	private ListView list_files;
	private Button btn_save;
	private TextView txt_name;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		
		btn_save = (Button) 	findViewById (R.id.btn_file_save);
		txt_name = (TextView) 	findViewById (R.id.txt_file_name);
		list_files = (ListView) findViewById (R.id.list_files);
		
		// In OPEN mode, tapping a file picks it straight away, so the name field and save button
		// are hidden.
		if (filebrowser_type == filebrowser_type_t.OPEN) {
			btn_save.setVisibility(View.GONE);
			txt_name.setVisibility(View.GONE);
			setTitle(getString(R.string.open));
		} else {
			setTitle(getString(R.string.save));
		}
		
		level = 0;
	    path_root = Environment.getExternalStorageDirectory().getPath();
		
	    updateList( path_root );
	    
	    list_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// generate absolute filepath
				String path;
				// Avoids a doubled separator when path_curr already ends with one.
				if (path_curr.endsWith(File.separator))
					path = path_curr + list_files.getAdapter().getItem(position);
				else 
					path = path_curr + File.separator + list_files.getAdapter().getItem(position);
				
				File selected = new File(path);
				
				if (selected.isDirectory()) {
					// Unreadable directories are not entered.
					if (selected.canRead())
						updateList(path);
					else
						toast( getString(R.string.inaccessable) );
				} else {
					if (filebrowser_type == filebrowser_type_t.OPEN) {
						filebrowser_path = path;
						finish();
					} else {
						// In SAVE mode, tapping a file copies its name into the name field so it
						// can be overwritten.
						txt_name.setText(selected.getName());
					}
				}
			}
		});
	    
	    btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String name = txt_name.getText().toString();
				
				// An empty name is rejected and the browser stays open.
				if (name.length() == 0) {
					toast( getString(R.string.enter_name) );
					return;
				}
				
				if (path_curr.endsWith(File.separator))
					
					filebrowser_path = path_curr + name;
				else
					filebrowser_path = path_curr + File.separator + name;
				
				File new_file = new File(filebrowser_path);
				
				// filebrowser_path is already set here, so answering no leaves the browser open
				// with that path still assigned.
				if (new_file.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FileBrowserActivity.this);
					builder.setMessage( getString(R.string.overwrite) ).setPositiveButton(getString(R.string.yes), dialogClickListener)
					    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
				} else {
					finish();
				}
			}
		});
	    
	}
	
	@Override
	public void onBackPressed() {
		// At the root (level 1) this drops to 0, and the browser closes with an empty path. Deeper
		// down, for example at level 2, it goes 2 to 1 to 0, and updateList() brings it back to 1
		// for the parent.
		level--;
		if (level <= 0) {
			super.onBackPressed();
			// An empty path tells the calling screen that no file was chosen.
			filebrowser_path = "";
			finish();	
		} else {
			level--;
			updateList( file_curr.getParentFile().getAbsolutePath() );
		}
	}
	
	
	// Confirms overwriting an existing file
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes closes the browser, keeping the filebrowser_path set by the save button; no just
            // dismisses the dialog.
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
	
	private void updateList( String dir_path ) {
		
		level ++;
		path_curr = dir_path;
		file_curr = new File( dir_path );
	    
		List<String> list_dirs = new ArrayList<String>();
	    
	    //browse through directory content
	    File root = new File( dir_path );
	    // list() can return null, and the listing is then empty.
	    String[] dir_content = root.list();
	    if (dir_content != null) {
	    	for (String entry: dir_content) {
	    		//hide files starting with .
	    		if (entry.startsWith(".") == false) {
	    			
		    		File entryFile = new File( root + "/" + entry );
	    			// Directories are always listed so navigation works; files are filtered by
	    			// filebrowser_filter.
	    			if ( entryFile.isDirectory() || 
	    					( filebrowser_filter == "" || entry.endsWith(filebrowser_filter)) )
		    			list_dirs.add(entry);
	    		}
	    	}
	    }
	    
	    // Sorted in String natural order, which is case-sensitive.
	    Collections.sort(list_dirs);
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, list_dirs);
		list_files.setAdapter(adapter);
	}
	
	


}
