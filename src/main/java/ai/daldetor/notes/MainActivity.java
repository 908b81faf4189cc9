/*
 * A single-activity notes app that builds every screen in code: a home list drawn from the notes
 * table, an editor that autosaves, and dialogs for trash, pinning, checklists, secret notes,
 * backup and restore. Secret notes keep an empty title column and a body encrypted by NoteCipher
 * under the row id, and unlockedId names the one note whose plaintext may be shown after a
 * device-credential prompt. accessEpoch rises on every pause and stop, while credentialEpoch
 * copies it when a credential action runs, so a mismatch means the app has left the foreground
 * since the last unlock. Backups go from a JSON snapshot through optional sealing to either a NAS
 * upload thread or a cache file handed to the document picker. Restore reads a picked file,
 * detects its envelope, validates the JSON and inserts the notes in one transaction.
 */
package ai.daldetor.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Callback run on the UI thread with finished backup or decrypted bytes, once the worker in
     * runBackupTask completes.
     */
    interface BytesAction { void run(byte[] data); }
    /**
     * Receives the typed password as a char array; both backup callers wipe it with Arrays.fill
     * once they have used it.
     */
    interface PasswordAction { void run(char[] password); }
    /**
     * Work run on the "protected-backup" thread; any exception it throws becomes a single generic
     * toast.
     */
    interface BackupTask { byte[] run() throws Exception; }
    /**
     * Turns a plaintext snapshot into sealed bytes; protectedBackup zeroes the snapshot whether
     * seal returns or throws.
     */
    interface BackupProtection { byte[] seal(byte[] snapshot) throws Exception; }
    /**
     * unlockedId is the secret note that passed the credential check, or -1; editor, save, share
     * and make-public all compare it with editing. draftId, draftTitle and draftBody hold secret
     * edits that concealSecret could not save, and editor puts them back when the same note
     * reopens. accessEpoch changes on pause and stop, and credentialEpoch records it when an
     * unlock takes effect.
     */
    SQLiteDatabase db; LinearLayout root; EditText title, body; Runnable afterCredential; LinearLayout cards; boolean currentSecret, resumed, authenticating; long unlockedId = -1, draftId = -1, accessEpoch, credentialEpoch = -1;
    /**
     * credentialGeneration rises with each prompt and in onDestroy, so callbacks from an older
     * prompt see a different number and do nothing.
     */
    int credentialGeneration; String draftTitle, draftBody; final NoteCipher secretCipher = new NoteCipher(new PhoneSecrets()); CancellationSignal credentialSignal;
    /**
     * explicitKind is -1 when unknown (the body prefix then decides), 0 for plain text and 1 for a
     * checklist. editing is the row id, or -1 for a new note not yet inserted. saveLater is the
     * debounced autosave, and loading stops the editor's watcher from scheduling saves while text
     * is set in code.
     */
    boolean checklistMode; int explicitKind = -1; long editing = -1; ScrollView checklistScroll; LinearLayout checklist; boolean trash, loading; String query=""; final Handler h = new Handler(); Runnable saveLater = this::save; TextView status;
    /**
     * nasBusy lets only one NAS upload run at a time; backupHardware stays null until something
     * needs it.
     */
    int ink=Color.rgb(30,49,43), green=Color.rgb(36,101,86); boolean nasBusy; HardwareBackupUi backupHardware;
    /**
     * Created lazily, so the lifecycle methods check backupHardware for null rather than calling
     * this and creating an instance just to stop it.
     */
    HardwareBackupUi hardwareBackups(){ if(backupHardware==null) backupHardware=new HardwareBackupUi(this); return backupHardware; }

    /**
     * The saved state never holds a secret note id (onSaveInstanceState writes -1), so a recreated
     * activity only reopens public notes.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); db=NotesDatabase.open(this);
        if(s!=null){editing=s.getLong("editing",-1); trash=s.getBoolean("trash"); query=s.getString("query","");
            String saved=s.getString("pendingExport");
            // The saved name is accepted only in the form deliverBackup creates, so a restored
            // pendingExport always points inside getCacheDir; any other string leaves it null.
            if(saved!=null && saved.matches("notes-export-[a-f0-9-]+\\.tmp")) pendingExport=new File(getCacheDir(),saved);}
        // Only on a fresh start, so after a rotation the saved editing id wins over the launch
        // intent.
        if(s==null && getIntent().hasExtra("open_imported_note")) editing=getIntent().getLongExtra("open_imported_note",-1);
        if(editing!=-1)editor(editing); else home();
    }
    /**
     * Before switching notes, the current one is concealed if it is secret or saved if it is
     * public; a failed public save keeps the editor open so typed text is not lost, and unlockedId
     * is reset so a secret import needs a new unlock.
     */
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent); setIntent(intent);
        if(intent.hasExtra("open_imported_note")){
            if(currentSecret) concealSecret(); else if(!save()) return;
            unlockedId=-1; editor(intent.getLongExtra("open_imported_note",-1));
        }
    }
    /**
     * The About dialog shows this; when the package lookup fails it falls back to the app's
     * display name.
     */
    String appVersion(){
        try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}
        catch(PackageManager.NameNotFoundException e){return"Daldetor Notes";}
    }
    /**
     * Converts dp to pixels and truncates, e.g. 20 at density 2.75 gives 55.
     */
    int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    LinearLayout box(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    TextView text(String s,int size){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(ink);t.setPadding(0,dp(8),0,dp(8));return t;}
    Button button(String s, Runnable r){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(green);b.setOnClickListener(v->r.run());return b;}
    /**
     * Every screen calls this, which replaces the whole content view, so earlier views and their
     * EditTexts are dropped. The insets listener adds the system bar heights to the top and bottom
     * padding so content is not drawn under the bars.
     */
    void shell(){root=box();root.setPadding(dp(20),dp(12),dp(20),dp(12));root.setBackgroundColor(0xfff5f3ed);root.setOnApplyWindowInsetsListener((v,i)->{root.setPadding(dp(20),dp(12)+i.getSystemWindowInsetTop(),dp(20),dp(12)+i.getSystemWindowInsetBottom());return i;});setContentView(root);}
    /**
     * Cancels any pending autosave without saving, so callers must save first. Nulling title and
     * body marks the home screen for save, onPause and onBackPressed.
     */
    void home(){h.removeCallbacks(saveLater);editing=-1;unlockedId=-1;currentSecret=false;title=null;body=null;shell();allowPublicScreenshotsAfterFrame();TextView heading=text(trash?"Trash":"Daldetor Notes",32);heading.setTypeface(null,android.graphics.Typeface.BOLD);root.addView(heading);root.addView(text(trash?"Restore notes or remove them permanently.":"A little space for your thoughts.",15));
        // The Checklist choice opens a blank editor, seeds the body with "[ ] " and saves at once;
        // because the body is no longer empty, save inserts a row.
        LinearLayout actions=new LinearLayout(this); actions.addView(button(trash?"Back to notes":"+ New note",()->{if(trash){trash=false;home();}else new AlertDialog.Builder(this).setTitle("Create").setItems(new String[]{"Note","Checklist"},(d,w)->{editor(-1);if(w==1){body.setText("[ ] ");checklistMode=true;showChecklist();save();}}).show();}));
        // Menu positions follow the array order. Restore opens the picker with request code 11,
        // which onActivityResult handles; position 6 opens HardwareBackupUi's key management.
        actions.addView(button("More",()->new AlertDialog.Builder(this).setItems(new String[]{"Back up all notes","Restore backup","Open trash","About","NAS settings","Save backup to NAS","YubiKey backup keys","Import text"},(d,w)->{if(w==0)startBackup(false); if(w==1)startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),11); if(w==2){trash=true;home();} if(w==4)nasSettings(); if(w==5)startBackup(true); if(w==6)hardwareBackups().manage(); if(w==7)startActivity(new Intent(this,TextImportActivity.class));if(w==3)new AlertDialog.Builder(this).setTitle("Daldetor Notes").setMessage("No ads. No purchases. No account.\n\nNotes stay in this app on your phone. Use backup to keep a separate copy. Uninstalling removes local notes.\n\n"+appVersion()).setPositiveButton("OK",null).show();}).show())); root.addView(actions);
        EditText search=new EditText(this);search.setSingleLine();search.setHint("Search notes");search.setText(query);root.addView(search);
        ScrollView s=new ScrollView(this);cards=box();s.addView(cards);root.addView(s,new LinearLayout.LayoutParams(-1,0,1));
        // Every keystroke stores the query and runs the list query again.
        search.addTextChangedListener(watcher(()->{query=search.getText().toString();renderNotes();}));renderNotes();}
    void renderNotes(){
        cards.removeAllViews();
        // The first argument picks active notes or trash. Secret rows hold only ciphertext, so
        // they are listed only while the search is empty (the ?='' test) and never matched by
        // text. Public rows match case-insensitively through instr on lower(), a plain substring
        // test, so % and _ are not wildcards: "milk" matches the title "Buy Milk" because instr
        // returns 5. Pinned notes come first, then the newest.
        try(Cursor c=db.rawQuery("SELECT id,title,body,pinned,updated,secret FROM notes WHERE deleted=? AND ((secret=1 AND ?='') OR (secret=0 AND (instr(lower(title),lower(?))>0 OR instr(lower(body),lower(?))>0))) ORDER BY pinned DESC,updated DESC",new String[]{trash?"1":"0",query,query,query})){
            if(c.getCount()==0)cards.addView(text(query.isEmpty()?(trash?"Your trash is empty.":"Your first note starts here.\nTap + New note to begin."):"No matching notes.",18));
            while(c.moveToNext()){
                long id=c.getLong(0);
                boolean secret=c.getInt(5)==1;
                LinearLayout cardView=box();
                cardView.setPadding(dp(16),dp(8),dp(16),dp(12));
                GradientDrawable cardBg=new GradientDrawable();
                cardBg.setColor(0xffffffff);
                cardBg.setCornerRadius(dp(16));
                cardView.setBackground(cardBg);
                LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
                cp.setMargins(0,dp(12),0,0);
                cards.addView(cardView,cp);
                // A secret row's stored title is empty, so it shows a fixed label and its card
                // never decrypts anything.
                TextView t=text((c.getInt(3)==1?"★  ":"")+(secret?"🔒 Secret note":(c.getString(1).isEmpty()?"Untitled note":c.getString(1))),20);
                t.setTypeface(null,android.graphics.Typeface.BOLD);
                cardView.addView(t);
                TextView preview=text(secret?"Tap to unlock with your phone screen lock":c.getString(2),15);
                preview.setMaxLines(3);
                cardView.addView(preview);
                cardView.addView(text(DateFormat.format("MMM d, yyyy · h:mm a",c.getLong(4)).toString(),12));
                // In trash, a tap offers restore or permanent delete instead of opening the
                // editor.
                cardView.setOnClickListener(v->{if(trash)trashActions(id); else editor(id);});
            }
        }
    }
    /**
     * Wraps a Runnable so it runs from onTextChanged; the other two callbacks do nothing.
     */
    TextWatcher watcher(Runnable r){return new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){r.run();}public void afterTextChanged(Editable e){}};}

    void editor(long id){
        boolean secret=isSecret(id);
        // A locked secret note first returns to home so nothing from the previous screen stays
        // visible. If the prompt succeeds, unlockedId is set and editor runs again, and this time
        // the check passes.
        if(secret&&unlockedId!=id){home();requestCredential(()->{unlockedId=id;editor(id);});return;}
        String t="",b=""; explicitKind=-1;
        // Secret bodies hold JSON with title, body and kind, encrypted under the row id. A missing
        // row, or one that fails to decrypt, sends the user home instead of showing an empty
        // editor.
        if(id!=-1)try(Cursor c=db.rawQuery("SELECT title,body,kind FROM notes WHERE id=?",new String[]{""+id})){if(c.moveToFirst()){
            if(secret){
                try{JSONObject o=new JSONObject(secretCipher.decrypt(id,c.getString(1)));t=o.getString("title");b=o.getString("body");explicitKind=o.optInt("kind",-1);}
                catch(Exception ignored){home();toast("Could not unlock this secret note. Restore a password-protected backup if its phone key was lost.");return;}
            }else{t=c.getString(0);b=c.getString(1);explicitKind=c.getInt(2);}
        }
        else{home();return;}}
        // Puts back edits that concealSecret kept in memory because their save failed.
        if(secret&&draftId==id){t=draftTitle;b=draftBody;}
        currentSecret=secret;editing=id;
        // The secure flag is set before any secret view exists, so the content cannot appear in
        // screenshots or the recents preview. Public screens clear it only after a frame has been
        // committed.
        if(secret)getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        shell();if(!secret)allowPublicScreenshotsAfterFrame();
        // Back stays in the editor when save fails, so unsaved text is kept.
        LinearLayout top=new LinearLayout(this);top.addView(button("‹ Notes",()->{if(save())home();}));top.addView(button("Options",this::options));root.addView(top);
        title=new EditText(this);title.setHint("Title");title.setTextSize(28);title.setTypeface(null,android.graphics.Typeface.BOLD);title.setBackgroundColor(0);root.addView(title);
        body=new EditText(this);body.setHint("Write something…");body.setGravity(Gravity.TOP);body.setTextSize(18);body.setBackgroundColor(0);body.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        // Both the plain body and the checklist are added, and showChecklist only switches which
        // is visible; the body text stays the single source for both.
        checklistScroll=new ScrollView(this);checklist=box();checklistScroll.addView(checklist);root.addView(checklistScroll,new LinearLayout.LayoutParams(-1,0,1));checklistMode=false;
        status=text(secret?"Secret · locks when you leave this note":"Saved on this phone",12);root.addView(status);loading=true;title.setText(t);body.setText(b);if(secret){privateInput(title);privateInput(body);}loading=false;
        // Checklist mode follows the explicit kind, or, when the kind is -1, a body starting with
        // an item marker, e.g. "[x] eggs". The watcher is attached only after the text is loaded,
        // and each change restarts a 400 ms timer, so steady typing saves once, 400 ms after the
        // last keystroke.
        checklistMode=explicitKind==1||(explicitKind==-1&&(body.getText().toString().startsWith("[ ] ")||body.getText().toString().startsWith("[x] ")));showChecklist();TextWatcher w=watcher(()->{if(!loading){status.setText("Saving…");h.removeCallbacks(saveLater);h.postDelayed(saveLater,400);}});title.addTextChangedListener(w);body.addTextChangedListener(w);
    }

    /**
     * Returns true when there is nothing to write: the home screen, or a new note that is still
     * empty, so no blank row is created. Returns false when a secret note is not unlocked for this
     * id or when the write or encryption throws; callers then stay in the editor.
     */
    boolean save(){
        h.removeCallbacks(saveLater);
        if(editing==-1&&title==null)return true; if(title==null||body==null||(editing==-1&&title.length()==0&&body.length()==0))return true;
        try{
            if(currentSecret&&unlockedId!=editing)return false;ContentValues v=new ContentValues();String t=title.getText().toString(),bodyText=body.getText().toString();
            // A secret note's title column stays empty and its kind column is -1, with the real
            // title, body and kind sealed in the encrypted JSON. The first save of a new note
            // inserts a row and keeps its id, so later saves update that row. A successful save
            // clears any held draft for the same note.
            if(currentSecret){v.put("title","");v.put("body",secretCipher.encrypt(editing,new JSONObject().put("title",t).put("body",bodyText).put("kind",explicitKind).toString()));}else{v.put("title",t);v.put("body",bodyText);}v.put("kind",currentSecret?-1:explicitKind);v.put("updated",System.currentTimeMillis());if(editing==-1)editing=db.insertOrThrow("notes",null,v);else db.update("notes",v,"id=?",new String[]{""+editing});status.setText(currentSecret?"Secret · saved on this phone":"Saved on this phone");if(draftId==editing){draftId=-1;draftTitle=null;draftBody=null;}return true;
        }catch(Exception ignored){status.setText("Could not save. Keep this note open.");return false;}
    }

    /**
     * Every choice saves first and does nothing if that fails. Pin flips with 1-pinned. Converting
     * to a checklist prefixes each unmarked line, e.g. "eggs\n[x] milk" becomes "[ ] eggs\n[x]
     * milk"; converting back removes the markers at line starts with a multiline regex. Trash only
     * sets deleted=1, so the note can still be restored.
     */
    void options(){new AlertDialog.Builder(this).setItems(new String[]{"Pin / unpin","Share text","Move to trash","Checklist / plain text",currentSecret?"Make public":"Make secret","Lock now"},(d,w)->{if(title==null||body==null||!save())return;if(w==0&&editing!=-1){db.execSQL("UPDATE notes SET pinned=1-pinned WHERE id=?",new Object[]{editing});Toast.makeText(this,"Pin updated",Toast.LENGTH_SHORT).show();}if(w==1)shareNote();if(w==4){if(currentSecret)confirmMakePublic();else confirmMakeSecret();}if(w==5){if(currentSecret)concealSecret();else toast("This note is not secret");}if(w==3){checklistMode=!checklistMode;explicitKind=checklistMode?1:0;if(checklistMode){String[] lines=body.getText().toString().split("\n",-1);StringBuilder b=new StringBuilder();for(String line:lines){if(b.length()>0)b.append("\n");b.append(line.startsWith("[ ] ")||line.startsWith("[x] ")?line:"[ ] "+line);}body.setText(b.toString());}if(!checklistMode)body.setText(body.getText().toString().replaceAll("(?m)^\\[(?: |x)\\] ",""));showChecklist();save();}if(w==2){if(editing!=-1)db.execSQL("UPDATE notes SET deleted=1 WHERE id=?",new Object[]{editing});title=null;body=null;home();}}).show();}

    /**
     * Builds one row per body line. split with -1 keeps trailing empty lines, so row indexes match
     * what setItem splits. Ticking a box rewrites its line and saves at once, while typing
     * rewrites the line and leaves saving to the body's debounced watcher. Removing a line
     * rebuilds the rows and leaves one blank item when none are left. Add item appends a line,
     * rebuilds, and focuses the second-to-last child, which is the new row because the last child
     * is the Add button.
     */
    void showChecklist(){body.setVisibility(checklistMode?View.GONE:View.VISIBLE);checklistScroll.setVisibility(checklistMode?View.VISIBLE:View.GONE); if(!checklistMode) return; checklist.removeAllViews();String bodyText=body.getText().toString();String[] lines=bodyText.isEmpty()?new String[]{"[ ] "}:bodyText.split("\n",-1); for(int i=0;i<lines.length;i++){int n=i;String line=lines[i];boolean done=line.startsWith("[x] "); LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL); CheckBox c=new CheckBox(this);c.setChecked(done);c.setContentDescription("Mark item complete");row.addView(c); EditText e=new EditText(this);e.setText(line.startsWith("[ ] ")||done?line.substring(4):line);e.setTextSize(18);e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);e.setSingleLine(false);e.setHorizontallyScrolling(false);e.setGravity(Gravity.TOP|Gravity.START);
            // Line breaks would split one item into several, so they become spaces
            e.setFilters(new InputFilter[]{(s,a,b,dest,dstart,dend)->{String v=s.subSequence(a,b).toString(); return v.indexOf('\n')<0&&v.indexOf('\r')<0?null:v.replace("\r\n"," ").replace('\r',' ').replace('\n',' ');}}); if(currentSecret)privateInput(e); row.addView(e,new LinearLayout.LayoutParams(0,-2,1)); Button x=button("×",()->{java.util.ArrayList<String> l=new java.util.ArrayList<>(Arrays.asList(body.getText().toString().split("\n",-1)));l.remove(n);body.setText(l.isEmpty()?"[ ] ":String.join("\n",l));showChecklist();save();}); x.setContentDescription("Remove checklist item"); x.setMinWidth(dp(48));x.setMinimumWidth(dp(48));row.addView(x,new LinearLayout.LayoutParams(dp(48),-2)); c.setOnCheckedChangeListener((b,v)->{setItem(n,(v?"[x] ":"[ ] ")+e.getText());save();}); e.addTextChangedListener(watcher(()->setItem(n,(c.isChecked()?"[x] ":"[ ] ")+e.getText()))); checklist.addView(row);} checklist.addView(button("+ Add item",()->{body.append("\n[ ] ");showChecklist();LinearLayout r=(LinearLayout)checklist.getChildAt(checklist.getChildCount()-2);r.getChildAt(1).requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(r.getChildAt(1),0);}));}
    /**
     * Replaces one line of the body, ignoring an index past the end. The checklist is not rebuilt
     * here, so the row being typed in keeps its focus, and the body's watcher schedules the save.
     */
    void setItem(int i,String text){String[] l=body.getText().toString().split("\n",-1); if(i<l.length){l[i]=text;body.setText(String.join("\n",l));}}

    /**
     * Restore clears the deleted flag. Delete forever asks a second time and then removes the row.
     */
    void trashActions(long id){new AlertDialog.Builder(this).setItems(new String[]{"Restore note","Delete forever"},(d,i)->{if(i==0){db.execSQL("UPDATE notes SET deleted=0 WHERE id=?",new Object[]{id});renderNotes();}else new AlertDialog.Builder(this).setTitle("Delete this note forever?").setMessage("This cannot be undone.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(x,y)->{db.delete("notes","id=?",new String[]{""+id});renderNotes();}).show();}).show();}
    /**
     * On the home screen, Back leaves trash or closes the activity. In the editor it returns home
     * only after a successful save.
     */
    @Override public void onBackPressed(){if(editing==-1&&title==null){if(trash){trash=false;home();}else super.onBackPressed();}else if(save())home();}
    /**
     * When HardwareBackupUi reports a pause for the USB permission dialog, that pause counts as
     * part of its flow: the epoch is kept and the hardware is not stopped. Any other pause changes
     * the epoch, which blocks secret backups until the next unlock. A secret note is concealed on
     * every pause. A pending credential action survives only while a prompt is open, since the
     * prompt itself pauses the activity.
     */
    @Override protected void onPause(){boolean pickerOpen=backupHardware!=null&&backupHardware.pauseForUsbPermission();resumed=false;if(!pickerOpen)accessEpoch++;if(backupHardware!=null&&!pickerOpen)backupHardware.stop();if(currentSecret)concealSecret();else if(title!=null)save();if(!authenticating)afterCredential=null;super.onPause();}
    /**
     * A credential action deferred from a paused state runs only once the keyguard is unlocked,
     * and it records the current epoch.
     */
    @Override protected void onResume(){super.onResume();resumed=true;if(backupHardware!=null)backupHardware.resume();if(!currentSecret)allowPublicScreenshotsAfterFrame();Runnable action=afterCredential;afterCredential=null;if(action!=null&&!((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()){credentialEpoch=accessEpoch;action.run();}}
    /**
     * Changes the epoch even after a USB-permission pause, so a pause that goes on to a stop still
     * blocks secret backups.
     */
    @Override protected void onStop(){accessEpoch++;if(backupHardware!=null)backupHardware.stop();super.onStop();}
    /**
     * The generation bump turns callbacks from any open prompt into no-ops. Removing every posted
     * message also drops a pending autosave and any queued screenshot-flag change.
     */
    @Override protected void onDestroy(){if(backupHardware!=null)backupHardware.dispose();credentialGeneration++;afterCredential=null;if(credentialSignal!=null)credentialSignal.cancel();h.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Stores -1 for a secret note, so recreation goes home instead of reopening secret content.
     */
    @Override protected void onSaveInstanceState(Bundle s){if(title!=null)save();s.putLong("editing",currentSecret?-1:editing);s.putBoolean("trash",trash);s.putString("query",query);if(pendingExport!=null)s.putString("pendingExport",pendingExport.getName());super.onSaveInstanceState(s);}

    /**
     * A cache file holding backup bytes between deliverBackup and the picker result; every path
     * through request 10 deletes it.
     */
    File pendingExport;
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 10 is the export picker. The temp file is copied to the chosen document in 8 KiB
        // chunks and deleted in finally, whether the copy succeeds or fails.
        if (request == 10) {
            File source = pendingExport;
            pendingExport = null;
            if (result != RESULT_OK) {
                if (source != null)
                    source.delete();
                return;
            }
            try {
                if (source == null || !source.isFile() || data == null || data.getData() == null)
                    throw new IOException();
                try (InputStream in = new FileInputStream(source);
                        OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    if (out == null)
                        throw new IOException();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                toast("Backup saved");
            } catch (Exception e) {
                toast("Could not save this backup. Please try again.");
            } finally {
                if (source != null)
                    source.delete();
            }
        }
        // Request 11 is restore. The size is checked before each write, so a file of exactly 20
        // MiB (20971520 bytes) is read and one byte more fails.
        if (request == 11 && result == RESULT_OK && data != null && data.getData() != null)
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    if (in == null)
                        throw new IOException();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        if (bytes.size() + read > KeyBackupEnvelope.MAX_FILE)
                            throw new IOException();
                        bytes.write(chunk, 0, read);
                    }
                }
                byte[] importedBytes = bytes.toByteArray();
                // The key envelope is tested first, then the password envelope. Unsealed input
                // reaches offerRestore with secrets disallowed, so plain JSON can never create
                // secret notes.
                if (KeyBackupEnvelope.isEncrypted(importedBytes))
                    hardwareBackups().restore(importedBytes);
                else if (BackupEnvelope.isEncrypted(importedBytes))
                    passwordDialog(false,
                            password -> runBackupTask(() -> {
                                try {
                                    // Decryption runs on the worker thread, and the password is
                                    // wiped in finally whether it succeeds or fails.
                                    return BackupEnvelope.decrypt(importedBytes, password);
                                } finally {
                                    Arrays.fill(password, '\0');
                                }
                            }, plain -> offerRestore(plain, true)));
                else
                    offerRestore(importedBytes, false);
            } catch (Exception e) {
                toast("Could not read this backup");
            }
    }

    /**
     * A load failure stops here without showing the form. A null result means nothing has been
     * saved yet, so each field shows its default.
     */
    void nasSettings() {
        JSONObject savedObject;
        try {
            savedObject = new NasSettings(this).load();
        } catch (Exception e) {
            toast("Could not read saved NAS settings");
            return;
        }
        final JSONObject saved = savedObject == null ? new JSONObject() : savedObject;
        LinearLayout form = box();
        form.setPadding(dp(20), 0, dp(20), 0);
        form.addView(text(
                "Enter the shared folder’s name exactly as configured on your NAS (for example, share). Put folders inside it in Subfolder path. Enter your NAS login once for Notes. Backups are separate files; they do not change your vault.",
                14));
        String[] keys = {
                "host", "share", "folder", "user", "domain", "password",
        };
        String[] labels = {
                "NAS address", "NAS shared folder name", "Subfolder path (optional)",
                "Username",
                "Domain (optional)", "Password",
        };
        String[] defaults = {
                "192.168.1.144", "share",
                "PasswordVault/Home-Vault",
                "", "", "",
        };
        EditText[] fields = new EditText[6];
        for (int i = 0; i < fields.length; i++) {
            form.addView(text(labels[i], 14));
            fields[i] = new EditText(this);
            fields[i].setSingleLine();
            fields[i].setText(saved.optString(keys[i], defaults[i]));
            if (i == 5)
                fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(fields[i]);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("NAS settings")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create();
        // The Save handler is attached on show, so invalid input keeps the dialog open, which a
        // builder-set button would not do.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                JSONObject settings = new JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    settings.put(
                            keys[i],
                            i == 5 ? fields[i].getText().toString() : fields[i].getText().toString().trim());
                }
                // Address, share and username are required; the subfolder, domain and password may
                // be empty.
                if (settings.getString("host").isEmpty() || settings.getString("share").isEmpty()
                        || settings.getString("user").isEmpty()) {
                    toast("Enter address, share and username");
                    return;
                }
                new NasSettings(this).save(settings);
                dialog.dismiss();
                toast("NAS settings saved on this phone");
            } catch (Exception e) {
                toast("Could not save NAS settings");
            }
        }));
        dialog.show();
    }

    /**
     * A negative id is an unsaved note and is never secret; a missing row also counts as not
     * secret.
     */
    boolean isSecret(long id) {
        if (id < 0)
            return false;
        try (Cursor cursor = db.rawQuery("SELECT secret FROM notes WHERE id=?", new String[] { id + "" })) {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /**
     * There is no deleted filter, so a secret note in the trash still requires a protected backup.
     */
    boolean hasSecrets() {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM notes WHERE secret=1 LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * setAllowedAuthenticators with DEVICE_CREDENTIAL needs API 30, and the device must also have
     * a secure lock set.
     */
    boolean screenLockAvailable() {
        return Build.VERSION.SDK_INT >= 30
                && ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isDeviceSecure();
    }

    /**
     * Only one prompt runs at a time, and starting one drops any earlier deferred action. On
     * success the action runs now if the activity is resumed, or is left for onResume. An error or
     * cancel discards it.
     */
    void requestCredential(Runnable action) {
        if (!screenLockAvailable()) {
            toast("Secret notes need Android 11 or later and a phone PIN, pattern or password. Set your screen lock in phone Settings.");
            return;
        }
        if (authenticating)
            return;
        authenticating = true;
        afterCredential = null;
        int generation = ++credentialGeneration;
        credentialSignal = new CancellationSignal();
        try {
            new BiometricPrompt.Builder(this)
                    .setTitle("Unlock secret notes")
                    .setDescription("Use your phone PIN, pattern or password")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build()
                    .authenticate(credentialSignal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            if (generation != credentialGeneration || isDestroyed() || isFinishing())
                                return;
                            authenticating = false;
                            credentialSignal = null;
                            if (resumed) {
                                credentialEpoch = accessEpoch;
                                action.run();
                            }else afterCredential = action;
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) {
                            if (generation != credentialGeneration)
                                return;
                            authenticating = false;
                            credentialSignal = null;
                            afterCredential = null;
                        }
                    });
        } catch (Exception e) {
            authenticating = false;
            credentialSignal = null;
            toast("Could not open your phone screen-lock prompt");
        }
    }

    /**
     * The secure flag is cleared only after the new root has committed a frame, so a previous
     * secret screen is not captured the moment the flag drops. The root==frame test cancels the
     * clear if the screen has changed since. Below API 29 the flag stays set.
     */
    void allowPublicScreenshotsAfterFrame() {
        if (!resumed || currentSecret || root == null)
            return;
        View frame = root;
        if (Build.VERSION.SDK_INT >= 29) {
            frame.getViewTreeObserver().registerFrameCommitCallback(() -> h.post(() -> {
                if (resumed && !currentSecret && root == frame)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }));
            frame.invalidate();
        }
    }

    /**
     * Keeps the field's text out of saved view state, autofill, keyboard suggestions and
     * personalized learning.
     */
    void privateInput(EditText field) {
        field.setSaveEnabled(false);
        field.setSaveFromParentEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        field.setInputType(field.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }

    /**
     * If the save fails, the text is kept in memory as a draft and the user is warned. The fields
     * are then emptied with loading set, so the watcher does not schedule a save of the blank text
     * over the stored note.
     */
    void concealSecret() {
        if (!currentSecret)
            return;
        if (!save()) {
            draftId = editing;
            draftTitle = title.getText().toString();
            draftBody = body.getText().toString();
            toast("Could not save secret edits. Unlock this note again before closing the app.");
        }
        loading = true;
        title.setText("");
        body.setText("");
        if (checklist != null)
            checklist.removeAllViews();
        loading = false;
        home();
    }

    /**
     * A new, empty note has no row, so one is inserted to give an id for encryption. The id is
     * taken before the prompt because editing is reset to -1 by home while the prompt is open.
     */
    void confirmMakeSecret() {
        new AlertDialog.Builder(this)
                .setTitle("Make this note secret?")
                .setMessage(
                        "Its title and text will be hidden until you enter your phone screen lock. It locks again when you leave it. Backups that contain secret notes need a separate backup password or a registered YubiKey. Older backups remain unchanged.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Make secret", (dialog, which) -> {
                    if (!save())
                        return;
                    if (editing == -1) {
                        ContentValues values = new ContentValues();
                        values.put("title", "");
                        values.put("body", "");
                        values.put("updated", System.currentTimeMillis());
                        editing = db.insertOrThrow("notes", null, values);
                    }
                    long id = editing;
                    requestCredential(() -> {
                        try {
                            makeSecret(id);
                            home();
                            toast("Secret note saved. Tap it to unlock.");
                        } catch (Exception e) {
                            toast("Could not make this note secret; it is still public");
                        }
                    });
                })
                .show();
    }

    /**
     * Does nothing if the row is missing or already secret, so a repeated call cannot encrypt
     * twice.
     */
    void makeSecret(long id) throws Exception {
        try (Cursor cursor = db.rawQuery("SELECT title,body,secret,kind FROM notes WHERE id=?",
                new String[] { id + "" })) {
            if (!cursor.moveToFirst() || cursor.getInt(2) == 1)
                return;
            String payload = new JSONObject()
                    .put("title", cursor.getString(0))
                    .put("body", cursor.getString(1))
                    .put("kind", cursor.getInt(3))
                    .toString();
            ContentValues values = new ContentValues();
            values.put("title", "");
            values.put("body", secretCipher.encrypt(id, payload));
            values.put("secret", 1);
            values.put("kind", -1);
            db.update("notes", values, "id=?", new String[] { id + "" });
        }
    }

    /**
     * The unlock is checked again on click because the note may have been concealed while the
     * dialog was open. Afterwards the plaintext columns are written and the editor reopens the
     * note as public.
     */
    void confirmMakePublic() {
        if (!currentSecret || unlockedId != editing)
            return;
        new AlertDialog.Builder(this)
                .setTitle("Make this note public?")
                .setMessage("Its title and text will display without your phone screen lock.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Make public", (dialog, which) -> {
                    if (!currentSecret || unlockedId != editing || !save())
                        return;
                    ContentValues values = new ContentValues();
                    values.put("title", title.getText().toString());
                    values.put("body", body.getText().toString());
                    values.put("secret", 0);
                    values.put("kind", explicitKind);
                    db.update("notes", values, "id=?", new String[] { editing + "" });
                    long id = editing;
                    unlockedId = -1;
                    editor(id);
                })
                .show();
    }

    /**
     * Refuses to share a secret note that is not unlocked.
     */
    void shareNote() {
        if (title == null || body == null || (currentSecret && unlockedId != editing))
            return;
        startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, title.getText() + "\n\n" + body.getText()),
                "Share note"));
    }

    /**
     * Plain export fails whenever any secret exists unless the caller confirmed, the app is in the
     * foreground and no pause has occurred since the last unlock; startBackup passes false, so
     * plain JSON is produced only when there are no secrets.
     */
    byte[] backupBytes(boolean confirmedSecrets) throws Exception {
        if (hasSecrets() && (!confirmedSecrets || !resumed || credentialEpoch != accessEpoch))
            throw new SecurityException("Secret backup needs authentication and encryption");
        return snapshotBytes();
    }

    /**
     * Builds the full plaintext snapshot, secrets included, and lets protection seal it; it
     * refuses to run unless the activity is in the foreground.
     */
    byte[] protectedBackup(BackupProtection protection) throws Exception {
        if (!resumed)
            throw new SecurityException("Backup needs the foreground app");
        byte[] snapshot = snapshotBytes();
        try {
            return protection.seal(snapshot);
        } finally {
            Arrays.fill(snapshot, (byte) 0);
        }
    }

    /**
     * The format is v2 when any secret exists and v1 otherwise; offerRestore accepts v2 only from
     * a decrypted file. Secret notes are decrypted into plaintext here, and trashed notes are kept
     * with their deleted flag. Row ids are not written, so restore gives every note a new id.
     */
    private byte[] snapshotBytes() throws Exception {
        boolean secrets = hasSecrets();
        JSONObject root = new JSONObject();
        root.put("format", secrets ? "daldetor-notes-v2" : "daldetor-notes-v1");
        JSONArray notes = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT id,title,body,pinned,deleted,updated,secret,kind FROM notes", null)) {
            while (c.moveToNext()) {
                boolean secret = c.getInt(6) == 1;
                JSONObject o;
                if (secret)
                    o = new JSONObject(secretCipher.decrypt(c.getLong(0), c.getString(2)));
                else
                    o = new JSONObject()
                            .put("title", c.getString(1))
                            .put("body", c.getString(2))
                            .put("kind", c.getInt(7));
                o.put("pinned", c.getInt(3));
                o.put("deleted", c.getInt(4));
                o.put("updated", c.getLong(5));
                o.put("secret", secret);
                notes.put(o);
            }
        }
        root.put("notes", notes);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * When creating, the password must have at least 12 characters and match the confirmation: 11
     * characters shows a toast and keeps the dialog open. Both fields are cleared before the char
     * array is handed to the action.
     */
    void passwordDialog(boolean creating, PasswordAction action) {
        LinearLayout form = box();
        form.setPadding(dp(20), 0, dp(20), 0);
        form.addView(text(creating
                ? "Use a separate backup password of at least 12 characters. Keep it safe: your phone PIN cannot restore this file on another phone."
                : "Enter this backup's password. It may be different from your phone PIN.", 15));
        EditText password = new EditText(this);
        password.setHint("Backup password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        privateInput(password);
        form.addView(password);
        EditText confirm = new EditText(this);
        confirm.setHint("Confirm backup password");
        confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        privateInput(confirm);
        if (creating)
            form.addView(confirm);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(creating ? "Protect your backup" : "Unlock backup")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(creating ? "Create backup" : "Unlock", null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String first = password.getText().toString();
                if (creating && (first.length() < 12 || !first.equals(confirm.getText().toString()))) {
                    toast("Use at least 12 characters and match both passwords");
                    return;
                }
                char[] value = first.toCharArray();
                password.setText("");
                confirm.setText("");
                dialog.dismiss();
                action.run(value);
            });
        });
        dialog.show();
    }

    /**
     * The progress dialog cannot be cancelled. Results are posted back to the UI thread and
     * dropped, dialog included, once the activity is finishing or destroyed.
     */
    void runBackupTask(BackupTask task, BytesAction completion) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Preparing protected backup…");
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            try {
                byte[] result = task.run();
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing())
                        return;
                    progress.dismiss();
                    completion.run(result);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing())
                        return;
                    progress.dismiss();
                    toast("Could not unlock or prepare this backup. Check its password and file.");
                });
            }
        }, "protected-backup").start();
    }

    /**
     * Plain JSON is offered only when no secrets exist, as the third item; the two protected
     * choices keep positions 0 and 1 in both lists. With secrets, Password first asks the screen
     * lock.
     */
    void startBackup(boolean nas) {
        new AlertDialog.Builder(this)
                .setTitle("Protect this backup")
                .setItems(hasSecrets()
                        ? new String[] {
                                "Password", "YubiKey",
                        }
                        : new String[] {
                                "Password",
                                "YubiKey", "Plain JSON",
                        }, (dialog, which) -> {
                            if (which == 0) {
                                if (hasSecrets())
                                    requestCredential(() -> passwordBackup(nas));
                                else
                                    passwordBackup(nas);
                                return;
                            }
                            if (which == 1) {
                                hardwareBackups().createBackup(nas);
                                return;
                            }
                            try {
                                deliverBackup(backupBytes(false), nas, false);
                            } catch (Exception e) {
                                toast("Could not prepare backup");
                            }
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void passwordBackup(boolean nas) {
        passwordDialog(true, password -> {
            // The epoch is captured when the password is submitted; secrets are sealed only if the
            // screen-lock unlock came after the last pause, and if the activity paused before
            // sealing finished, the sealed bytes are wiped and nothing is delivered.
            long epoch = accessEpoch;
            runBackupTask(() -> {
                try {
                    if (hasSecrets() && credentialEpoch != epoch)
                        throw new SecurityException("Secret backup needs the screen lock");
                    return protectedBackup(snapshot -> BackupEnvelope.encrypt(snapshot, password));
                } finally {
                    Arrays.fill(password, '\0');
                }
            }, bytes -> {
                if (!resumed || accessEpoch != epoch) {
                    Arrays.fill(bytes, (byte) 0);
                    return;
                }
                deliverBackup(bytes, nas, true);
            });
        });
    }

    /**
     * The limit is 20971520 bytes, the same cap restore reads. For NAS, only one upload runs at a
     * time and missing settings open the form. For a local file, any earlier temp file is deleted
     * and a new one is written before the document picker opens with request code 10.
     */
    void deliverBackup(byte[] bytes, boolean nas, boolean encrypted) {
        if (bytes.length > KeyBackupEnvelope.MAX_FILE) {
            toast("This backup exceeds the 20 MB limit");
            return;
        }
        if (nas) {
            if (nasBusy) {
                toast("A NAS backup is already running");
                return;
            }
            try {
                JSONObject settings = new NasSettings(MainActivity.this).load();
                if (settings == null) {
                    toast("Save your NAS settings first, then create the backup again");
                    nasSettings();
                    return;
                }
                nasBusy = true;
                toast("Saving backup to NAS…");
                new Thread(() -> {
                    try {
                        String destination = NasBackup.upload(settings, bytes);
                        runOnUiThread(() -> {
                            // nasBusy is cleared before the destroyed check, so a later activity
                            // state does not stay blocked.
                            nasBusy = false;
                            if (isDestroyed() || isFinishing())
                                return;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("NAS backup saved")
                                    .setMessage(destination)
                                    .setPositiveButton("OK", null)
                                    .show();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            nasBusy = false;
                            if (isDestroyed() || isFinishing())
                                return;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("NAS backup failed")
                                    .setMessage(
                                            "Your phone notes are safe. Check Wi-Fi, address, login, folder and write permissions, then try again.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        });
                    }
                }, "nas-backup").start();
            } catch (Exception e) {
                toast("Could not prepare NAS backup");
            }
        } else {
            try {
                if (pendingExport != null)
                    pendingExport.delete();
                pendingExport = File.createTempFile("notes-export-" + java.util.UUID.randomUUID(), ".tmp",
                        getCacheDir());
                try (OutputStream out = new FileOutputStream(pendingExport)) {
                    out.write(bytes);
                }
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(encrypted ? "application/octet-stream" : "application/json")
                        .putExtra(Intent.EXTRA_TITLE,
                                encrypted ? "daldetor-notes-backup.wwnotes" : "daldetor-notes-backup.json"),
                        10);
            } catch (Exception e) {
                if (pendingExport != null)
                    pendingExport.delete();
                pendingExport = null;
                toast("Could not prepare backup file");
            }
        }
    }

    /**
     * Restore with nothing extra to run afterwards.
     */
    void offerRestore(byte[] bytes, boolean allowSecrets) {
        offerRestore(bytes, allowSecrets, () -> {
        });
    }

    /**
     * Every note is checked for its required fields before the dialog appears, so one bad entry
     * rejects the whole file. Secret entries need both allowSecrets and a screen lock. The input
     * bytes are zeroed in finally, while the parsed notes stay in memory for the confirm dialog.
     * Each restore adds new rows, so restoring the same file twice duplicates its notes.
     */
    void offerRestore(byte[] bytes, boolean allowSecrets, Runnable afterRestore) {
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String format = root.getString("format");
            if (!"daldetor-notes-v1".equals(format)
                    && (!allowSecrets || !"daldetor-notes-v2".equals(format)))
                throw new IOException();
            JSONArray notes = root.getJSONArray("notes");
            boolean needsScreenLock = false;
            for (int i = 0; i < notes.length(); i++) {
                JSONObject o = notes.getJSONObject(i);
                o.getString("title");
                o.getString("body");
                o.getInt("pinned");
                o.getInt("deleted");
                o.getLong("updated");
                boolean secret = o.optBoolean("secret", false);
                if (secret) {
                    if (!allowSecrets)
                        throw new IOException();
                    needsScreenLock = true;
                }
            }
            Runnable confirm = () -> new AlertDialog.Builder(this)
                    .setTitle("Restore " + notes.length() + " notes?")
                    .setMessage(
                            "These will be added to your existing notes. Secret notes remain secret. Restoring the same backup again creates duplicates.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Restore", (dialog, which) -> {
                        try {
                            restoreNotes(notes);
                            home();
                            toast("Notes restored");
                            afterRestore.run();
                        } catch (Exception e) {
                            toast("Restore failed; no notes added");
                        }
                    })
                    .show();
            if (!needsScreenLock || screenLockAvailable())
                confirm.run();
            else
                toast(
                        "Set a phone screen lock before restoring secret notes. It will be used when you open them.");
        } catch (Exception e) {
            toast("Could not read this backup");
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * One transaction, so an invalid kind or any failed insert leaves no notes added. A secret
     * note is first inserted with empty text to get its id, then its JSON is encrypted under that
     * id and written to the body.
     */
    void restoreNotes(JSONArray notes) throws Exception {
        db.beginTransaction();
        try {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject o = notes.getJSONObject(i);
                boolean secret = o.optBoolean("secret", false);
                ContentValues v = new ContentValues();
                v.put("title", secret ? "" : o.getString("title"));
                v.put("body", secret ? "" : o.getString("body"));
                v.put("pinned", o.getInt("pinned") == 1 ? 1 : 0);
                v.put("deleted", o.getInt("deleted") == 1 ? 1 : 0);
                v.put("updated", o.getLong("updated"));
                v.put("secret", secret ? 1 : 0);
                int kind = o.optInt("kind", -1);
                // Only -1, 0 and 1 are accepted, the values the editor understands.
                if (kind < -1 || kind > 1)
                    throw new IOException("Invalid note kind");
                v.put("kind", secret ? -1 : kind);
                long id = db.insertOrThrow("notes", null, v);
                if (secret) {
                    ContentValues updated = new ContentValues();
                    String payload = new JSONObject()
                            .put("title", o.getString("title"))
                            .put("body", o.getString("body"))
                            .put("kind", kind)
                            .toString();
                    updated.put("body", secretCipher.encrypt(id, payload));
                    db.update("notes", updated, "id=?", new String[] { id + "" });
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every message in this activity uses the long duration.
     */
    void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
