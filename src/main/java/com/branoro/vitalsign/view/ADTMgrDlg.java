/*
 * Runs a dialog where a user admits, discharges, shifts or swaps the device for the patient on one
 * registration panel, and picks the ward and bed through a selector and a ward menu. setWardGroups
 * copies the ward data into two lists that hold the same objects. _curWardGroup and _curBed record
 * the selection, and the lookup helpers point them into those lists. updateView reads this panel's
 * entry from the RegPanel list, picks the matching bed or the first free one, fills the text
 * fields and calls render, which shows the buttons of one view state and switches between the text
 * layout and the ward-menu layout. The admit, discharge, shift and replace confirm handlers copy
 * the fields into _curBed, report it to the registered IRegisterable and dismiss the dialog. The
 * panel list, panel id and ward groups must be set before show(), because onCreate ends in
 * updateView.
 */
package com.branoro.vitalsign.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements both listener interfaces, so ward-menu picks arrive as onWardMenuSelect and selector
 * presses arrive as onWardBedSelect.
 */
public class ADTMgrDlg extends android.app.Dialog  implements WardGroupMenu.WardMenuSelectListener, WardBedSelector.WardBedSelectListener {

    private static final String TAG = "ADTMgrDlg";
    /**
     * Left column that shows the current ward and bed. Its presses move the selection, and render
     * sets its read-only, device-replace and ward-menu flags.
     */
    private WardBedSelector _wardBedSelector;
    private LinearLayout _layoutRoot;
    private LinearLayout _layoutMain;
    private LinearLayout _layoutTxt;
    private LinearLayout _layoutBtnContainer;
    private LinearLayout _layoutLBtn;
    private LinearLayout _layoutRBtn;
    
    // Dialog size properties
    private int dialogWidth = 800;
    /**
     * dialogWidth and dialogHeight are later overwritten by the global layout listener with the
     * measured root size. dialogHeight also drives updateTextSizes.
     */
    private int dialogHeight = 700;
    private int surfaceWidth = 800;
    private int surfaceHeight = 600;
    /**
     * A value of -1 in either positionX or positionY means no explicit position. configureWindow
     * then leaves x and y alone, and only gravity places the window.
     */
    private int positionX = -1;
    private int positionY = -1;
    private int gravity = Gravity.CENTER;
    /**
     * Each action has a trigger button and a matching confirm button. render hides every button
     * first and then shows only those of the requested state.
     */
    private MaterialButton _btnAdmit = null;
    private MaterialButton _btnDischarge = null;

    private MaterialButton _btnShift = null;
    private MaterialButton _btnReplace = null;

    private MaterialButton _btnRetrieve = null;

    private MaterialButton _btnAdmitConfirm = null;
    private MaterialButton _btnDischargeConfirm = null;

    private MaterialButton _btnShiftConfirm = null;
    private MaterialButton _btnReplaceConfirm = null;
    private MaterialButton _btnEditPatient = null;
    private MaterialButton _btnRelieveNS = null;

    private MaterialButton _btnCancel = null;
    /**
     * _txtAlias takes the patient ID field's place when _useAliasId is set. Otherwise it stays
     * hidden.
     */
    private EditText _txtPatient;
    private EditText _txtName;
    private EditText _txtAlias;
    /**
     * Occupies the space of the text fields in layout mode 2, so the user can pick a ward by name.
     */
    private WardGroupMenu _wardGroupMenu;
   private AlarmIconView _alarmIconView;
    
    // Track loaded drawables for cleanup
    private Map<String, Drawable> _loadedDrawables = new HashMap<>();

    /**
     * View states passed to render, grouped by tens: 1 to 3 admit, 11 and 12 discharge, 21 to 23
     * shift, 31 and 32 replace. 41 shows the RelieveNS button and 51 the edit-patient button.
     */
    private final int VIEW_STATE_ADMIT_TRIGGER = 1;
    private final int VIEW_STATE_ADMIT_CONFIRM = 2;
    private final int VIEW_STATE_ADMIT_LISTWARDS = 3;

    private final int VIEW_STATE_DC_TRIGGER = 11;
    private final int VIEW_STATE_DC_CONFIRM = 12;

    private final int VIEW_STATE_SHIFT_TRIGGER = 21;
    private final int VIEW_STATE_SHIFT_CONFIRM = 22;
    private final int VIEW_STATE_SHIFT_LISTWARDS = 23;

    private final int VIEW_STATE_REPLACE_TRIGGER = 31;
    private final int VIEW_STATE_REPLACE_CONFIRM = 32;

    private final int VIEW_STATE_NSCALL = 41;
    private final int VIEW_STATE_EDIT_PATIENT = 51;
    /**
     * Stays 0 until the first render call. onClickBtnCancel, onNameContentUpdated and the bed
     * press in onWardBedSelect all branch on it.
     */
    private int _curViewState = 0;

   /**
    * Holds one entry per panel, indexed by panelID - 1. It is the caller's list object, and
    * setRegAdmit and its siblings write into it.
    */
   private List<RegPanel> _listRegPanel = null;
   /**
    * _listWardGroup and _lnkWardGroups hold the same WardGroup objects made in setWardGroups. The
    * linked list drives next and previous navigation, and the array list feeds the ward menu.
    */
   private List<WardGroup> _listWardGroup = null;

   private LinkedList<WardGroup> _lnkWardGroups = new LinkedList<>() ;
   /**
    * Gender and DOB travel with an admit into _curBed. The value -1 and the empty string mean none
    * was given.
    */
   private int _patnGender = -1;
   private String _patnDOB = "";

   /**
    * The live selection. The lookup helpers point _curBed at a bed object inside a ward's beds
    * list, so fields written into _curBed change that ward entry too.
    */
   private WardGroup _curWardGroup = null;
    private RegPanel  _curBed = new RegPanel();
   /**
    * Set to true whenever a bed change turns the view into the shift trigger.
    */
   private boolean _isShift = false;
   /**
    * When true, a free panel's patient ID is filled with the trimmed ward name followed by the bed
    * label.
    */
   private boolean _isAutoFillPatnID = false;
    private boolean _wardBedChangable = false;
    /**
     * While a patient is admitted, this flag makes the ward and bed selector read-only.
     */
    private boolean _useFixedWardBed = false;
    private boolean _isExternPatnIDProvided = false;

    /**
     * One-shot presets that updateView reads for a free panel and resets to empty after use. The
     * DOB and gender presets apply only together with _assignedPatn.
     */
    private String _assignedWard = "";
    private String _assignedBed = "";
    private String _assignedPatn = "";
    private String _assignedName = "";
    private String _assignedDOB = "";
    private int _assignedGender = -1;
    /**
     * The visit number arrives through setRegPanelDirect and is copied into _curBed on admit.
     */
    private String _strVisitNo = "";
   /**
    * This panel's list entry as of the last updateView. Its inUse flag chooses between the admit
    * flow and the discharge or shift flow. Its NID, RID and BID are compared with the selected
    * bed's to detect a move.
    */
   private RegPanel _rpOld = new RegPanel();
   private RegPanel _rpShiftFrom = new RegPanel();
   private RegPanel _rpShiftTo = new RegPanel();
   /**
    * Holds a 1-based panel index. updateView does nothing unless 1 <= _panelId <= the list size.
    */
   private int _panelId = -1;
   private int _timeSlot = -1;

    private int _wardBedWidth = 90;
    private int _regType = 0;
    /**
     * When true, the alias field replaces the patient ID field and shows ward plus bed.
     */
    private boolean _useAliasId = false;
    /**
     * Receives the confirm events. When it is null, the confirm buttons only close the dialog.
     */
    private IRegisterable mRegisterAcceptor = null;
    boolean _enableShift = true;
    /**
     * setWardGroups sets _digitWard to the longest ward name length. _digitBed stays 1 in this
     * class, and both values go to the selector.
     */
    private int _digitWard = 3;
    private int _digitBed = 1;
    /**
     * Detect codes set through setDetectList. renderDetect turns them into alarm icons when the
     * dialog is created.
     */
    List<String> _lstDetectEvent = new ArrayList<>();
    public void setRegisterAcceptor(IRegisterable r) {
        this.mRegisterAcceptor = r;
    }

    // Default size, placed at the top-left corner
    public ADTMgrDlg(@NonNull Context context) {
        super(context);
        // 200 by 30 is the requested window size. configureWindow later clamps only the width.
        this.dialogWidth = 200;
        this.dialogHeight = 30;
        this.surfaceWidth = 100;
        this.surfaceHeight = 20;
        this.positionX = 0;
        this.positionY = 0;
        this.gravity = Gravity.TOP | Gravity.LEFT;
        // initCtrls must run before layoutDialog, because layoutDialog adds the views that
        // initCtrls creates. updateTextSizes then works from a dialogHeight of 30, which gives the
        // 20sp floor.
        initCtrls();
        layoutDialog();
        updateTextSizes();
    }

    // Custom size and position
    public ADTMgrDlg(@NonNull Context context, int width, int height, int x, int y) {
        super(context);
        this.dialogWidth = width;
        this.dialogHeight = height;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.positionX = x;
        this.positionY = y;
        this.gravity = Gravity.TOP | Gravity.LEFT;
        // configureWindow places the window at x and y unless either one is -1. Passing -1 leaves
        // placement to the top-left gravity alone.
        initCtrls();
        layoutDialog();
        updateTextSizes();
    }

   /**
    * Runs on the first show(), after the constructors have already built and set the content view.
    * It fills the alarm icons from the detect list, selects the first ward, paints the window
    * background and ends in updateView. Detect events, wards, the panel list and the panel id
    * therefore need to be set before show().
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);   
     setupControls();
     
     // Initialize _curWardGroup with the first ward
     if (_lnkWardGroups != null && !_lnkWardGroups.isEmpty()) {
        _curWardGroup = _lnkWardGroups.getFirst();
     }
     
     getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(2, 53, 4)));
     updateTextSizes(); // Apply dynamic text sizing after setContentView
     updateView();
   }
   /**
    * Replaces the ward data and redraws at once. setWardGroups alone leaves the current buttons
    * and fields as they were.
    */
   public void updateWardGroups(List<WardGroup> list ){
     setWardGroups(list) ;
     // After setting ward groups, ensure _curWardGroup is properly initialized
     if (_lnkWardGroups != null && !_lnkWardGroups.isEmpty()) {
        _curWardGroup = _lnkWardGroups.getFirst();
     }
      Log.v("MainActivity", "udateWardGroup in ADTMgrDlg");
      updateView() ;
   }

    /**
     * Creates every control once per dialog. layoutDialog and render use these fields without null
     * checks, so this method must run before either of them.
     */
    private void initCtrls() {
    _btnAdmit = new MaterialButton(getContext());
    _btnDischarge = new MaterialButton(getContext());
    _btnShift = new MaterialButton(getContext());
    _btnReplace = new MaterialButton(getContext());
    _btnRetrieve = new MaterialButton(getContext());
    _btnAdmitConfirm = new MaterialButton(getContext()) ;
    _btnDischargeConfirm = new MaterialButton(getContext()) ;
    _btnShiftConfirm = new MaterialButton(getContext()) ;
    _btnReplaceConfirm = new MaterialButton(getContext()) ;
    _btnEditPatient = new MaterialButton(getContext()) ;
    _btnRelieveNS = new MaterialButton(getContext());

    _btnCancel = new MaterialButton(getContext());

    // M3 FilledTonalButton-like background (same palette)
    final int clrBkg = Color.rgb(0x00, 0x4D, 0x00);
    final ColorStateList bkgTint = ColorStateList.valueOf(clrBkg);

    // 無論有無 icon，補上 M3 背景色
    for (MaterialButton b : getIconButtons()) {
        if (b == null) continue;
        b.setBackgroundTintList(bkgTint); // MaterialButton 提供
    }

    // Each trigger button only moves to its confirm state, and each confirm button sends an event
    // and closes the dialog.
    _btnAdmit.setOnClickListener(this::onClickBtnAdmit);
    _btnAdmitConfirm.setOnClickListener(this::onClickBtnAdmitConfirm);
    _btnDischarge.setOnClickListener(this::onClickBtnDischarge);
    _btnDischargeConfirm.setOnClickListener(this::onClickBtnDischargeConfirm);
    _btnRetrieve.setOnClickListener(this::onClickBtnRetrieve);
    _btnCancel.setOnClickListener(this::onClickBtnCancel);
    _btnReplace.setOnClickListener(this::onClickBtnReplace);
    _btnReplaceConfirm.setOnClickListener(this::onClickBtnReplaceConfirm);
    _btnShift.setOnClickListener(this::onClickBtnShift);
    _btnShiftConfirm.setOnClickListener(this::onClickBtnShiftConfirm);

    _txtPatient = new EditText(getContext());
     _txtPatient.setHint("Patient ID");
     _txtPatient.setBackgroundColor(Color.WHITE);
      _txtPatient.setTextColor(Color.BLACK);

    _txtName = new EditText(getContext());
     _txtName.setHint("Name");
     _txtName.setBackgroundColor(Color.WHITE);
     _txtName.setTextColor(Color.BLACK);

      _txtName.setElegantTextHeight(true);
     // The edit-patient check runs on focus loss, not on each keystroke, so typing alone never
     // changes the view state.
     _txtName.setOnFocusChangeListener((v, hasFocus) -> {
              if (!hasFocus) {
                    onNameContentUpdated(v,null);
                }
        });

    _txtAlias = new EditText(getContext());
    // The selector and the menu report back to this dialog through the listener interfaces it
    // implements.
    _wardBedSelector = new WardBedSelector (getContext());
     _wardBedSelector.setWardBedSelectListener(this);
     _alarmIconView = new AlarmIconView(getContext());
      _wardGroupMenu = new WardGroupMenu(getContext()) ;
     _wardGroupMenu.setWardMenuSelectListener(this);

    // Asset paths are relative to the assets root. A file that fails to open makes loadDrawable
    // return null, and the null checks below then leave that button without an icon.
    String pathImg = "img/button/";
    Drawable iconAdmit = loadDrawable(pathImg + "PatientAdd.png");
    Drawable iconAdmitConfirm = loadDrawable(pathImg + "DeviceConfirm.png");
    Drawable iconCancel = loadDrawable(pathImg + "Cancel_VT.png");
    Drawable iconDischarge = loadDrawable(pathImg + "PatientRemove.png");
    Drawable iconDischargeConfirm = loadDrawable(pathImg + "PatientRemoveConfirm.png");
    Drawable iconShift = loadDrawable(pathImg + "PatientShift.png");
    Drawable iconShiftConfirm = loadDrawable(pathImg + "PatientShiftConfirm.png");
    Drawable iconReplace = loadDrawable(pathImg + "ReplaceDevice.png");
    Drawable iconReplaceConfirm = loadDrawable(pathImg + "DeviceConfirm.png");
    Drawable iconEditPatient = loadDrawable(pathImg + "PatientEdit.png");
    Drawable iconRetrieve = loadDrawable("img/toolbar/Retrieve.png");
    Drawable iconRelieveNS = loadDrawable("img/alarm0/NurseCall.png");

    final int iconBig = 100;            // 先大，之後會被 updateButtonIconSizes() 依寬高自動調小
    // Assign each icon only when non-null to avoid clearing the default drawable.

    if (iconAdmit != null) {
        _btnAdmit.setIcon(iconAdmit);
        _btnAdmit.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnAdmit.setIconTint(null); // 保留圖示原色，要染色再改為 ColorStateList。
        _btnAdmit.setIconSize(iconBig);
        // Square edge corner for icon(s), M3 style.
        _btnAdmit.setCornerRadius(0);
    }
    if (iconCancel != null) {
        _btnCancel.setIcon(iconCancel);
        _btnCancel.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnCancel.setIconTint(null);  // 保留圖示原色，要染色再改為 ColorStateList。
        _btnCancel.setIconSize(iconBig);
        _btnCancel.setCornerRadius(0);
    }
    if (iconRetrieve != null) {
        _btnRetrieve.setIcon(iconRetrieve);
        _btnRetrieve.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnRetrieve.setIconTint(null);  // 保留圖示原色，要染色再改為 ColorStateList。
        _btnRetrieve.setIconSize(iconBig);
        _btnRetrieve.setCornerRadius(0); // M3 square edge for icon style.
    }
    if (iconAdmitConfirm != null) {
        _btnAdmitConfirm.setIcon(iconAdmitConfirm);
        _btnAdmitConfirm.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnAdmitConfirm.setIconTint(null); // Keep original colors
        _btnAdmitConfirm.setIconSize(iconBig);
        _btnAdmitConfirm.setCornerRadius(0);  // square edge
    }
    if (iconDischarge != null) {
        _btnDischarge.setIcon(iconDischarge);
        _btnDischarge.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnDischarge.setIconTint(null);  // Keep original colors
        _btnDischarge.setIconSize(iconBig);
        _btnDischarge.setCornerRadius(0);
    }
    if (iconDischargeConfirm != null) {
        _btnDischargeConfirm.setIcon(iconDischargeConfirm);
        _btnDischargeConfirm.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnDischargeConfirm.setIconTint(null);  // Keep original colors
        _btnDischargeConfirm.setIconSize(iconBig);
        _btnDischargeConfirm.setCornerRadius(0);
    }
    if (iconShift != null) {
        _btnShift.setIcon(iconShift);
        _btnShift.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnShift.setIconTint(null);  // Keep original colors
        _btnShift.setIconSize(iconBig);
        _btnShift.setCornerRadius(0);
    }
    if (iconShiftConfirm != null) {
        _btnShiftConfirm.setIcon(iconShiftConfirm);
        _btnShiftConfirm.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnShiftConfirm.setIconTint(null);  // Keep original colors
        _btnShiftConfirm.setIconSize(iconBig);
        _btnShiftConfirm.setCornerRadius(0);  // square edge for icon(s)
    }
    if (iconReplace != null) {
        _btnReplace.setIcon(iconReplace);
        _btnReplace.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnReplace.setIconTint(null);  // Keep original colors
        _btnReplace.setIconSize(iconBig);
        _btnReplace.setCornerRadius(0);
    }
    if (iconReplaceConfirm != null) {
        _btnReplaceConfirm.setIcon(iconReplaceConfirm);
        _btnReplaceConfirm.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnReplaceConfirm.setIconTint(null);  // Keep original colors
        _btnReplaceConfirm.setIconSize(iconBig);
        _btnReplaceConfirm.setCornerRadius(0);  // square edge
    }
    if (iconEditPatient != null) {
        _btnEditPatient.setIcon(iconEditPatient);
        _btnEditPatient.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnEditPatient.setIconTint(null);  // Keep original colors
        _btnEditPatient.setIconSize(iconBig);
        _btnEditPatient.setCornerRadius(0);
    }
    if (iconRelieveNS != null) {
        _btnRelieveNS.setIcon(iconRelieveNS);
        _btnRelieveNS.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        _btnRelieveNS.setIconTint(null);  // Keep original colors
        _btnRelieveNS.setIconSize(iconBig);
        _btnRelieveNS.setCornerRadius(0);  // square edge
    }

    // 把內周與行內邊距歸零，讓文字區不額外加高
    for (MaterialButton b : getIconButtons()) {
        // Zero padding lets the icon use nearly the whole button. Material 1.2.1 (the newest
        // that Debian's aapt packages) has no inset setters, so its default insets stay.
        if (b == null) continue;
        b.setIconPadding(0);                // icon 與 text 之間的額外空間
        b.setPadding(0, 0, 0, 0);           // 內距歸零
    }

   }

    // 按鈕收集方法
private MaterialButton[] getIconButtons() {
    // Returns a new array on every call, in a fixed order. Entries are null only before initCtrls
    // has run, which is why the callers check for null.
    return new MaterialButton[] {
        _btnAdmit, _btnAdmitConfirm, _btnCancel, _btnRetrieve,
        _btnDischarge, _btnDischargeConfirm,
        _btnShift, _btnShiftConfirm,
        _btnReplace, _btnReplaceConfirm,
        _btnEditPatient, _btnRelieveNS
    };
}

    /**
     * Runs from the global layout listener after each layout pass. Buttons that are not yet
     * measured are skipped and picked up on a later pass.
     */
    private void updateButtonIconSizes() {
    // 依「最小邊」動態調整 iconSize，避免 icon 比按鈕還大。
    for (MaterialButton b : getIconButtons()) {
        if (b == null) continue;
        int w = b.getWidth();
        int h = b.getHeight();
        if (w <= 0 || h <= 0) continue; // 尚未完成版面量測

        // Example: a 200x150 button gives min 150, margin (int)18.0 = 18 and target 150 - 36 = 114
        // pixels.
        int margin = (int)(Math.min(w, h) * 0.12f);      // 保留外圍一小圈
        int targetIconSize = Math.min(w, h) - margin * 2; // 正方形 icon 以最小邊為準

        // Skipping an unchanged size avoids resetting the icon on every layout pass.
        if (targetIconSize > 0 && targetIconSize != b.getIconSize()) {
            b.setIconSize(targetIconSize);                 // M3 用 iconSize 控制大小
        }
    }
}


    /**
     * Points _curBed at the matching bed in _lnkWardGroups; when none matches, a new panel holds
     * only the ward name and bed label.
     */
    public void updateADTPatient(RegPanel rp) {
       // getWardBedByName can switch _curWardGroup even when the bed label has no match. Only a
       // full ward-and-bed match leaves _curBed on a bed object from the ward list.
       if (!getWardBedByName(rp.wardBed.WardName, rp.wardBed.BedLabel, _curWardGroup, _curBed)) {
           _curBed = new RegPanel();
           _curBed.wardBed.WardName = rp.wardBed.WardName;
           _curBed.wardBed.BedLabel = rp.wardBed.BedLabel;
       }
       if (_wardBedSelector != null) {
           _wardBedSelector.updateData(_curBed.wardBed.WardName, _curBed.wardBed.BedLabel);
       }
       // The fields show rp's patient even when no bed matched and _curBed is a new, detached
       // panel.
       _txtPatient.setText(rp.patient.ID);
       _txtName.setText(rp.patient.Name);
    }
   
    /**
     * 取得目前的 RegPanel 列表
     * @return 目前的 RegPanel 列表
     */
    public List<RegPanel> getRegPanelList() {
        // Returns the same list object that setRegPanelList stored, including the writes made by
        // the setReg methods.
        return _listRegPanel;
    }

    /**
     * Runs each time the dialog is shown and caps the width at 75% of the screen, which is tighter
     * than the 85% in configureWindow. Example: a 1280-pixel screen caps at 960, so a dialogWidth
     * of 1200 becomes 960. The height is used as is.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Set the dialog window size
        Window window = getWindow();
        if (window != null) {
            // Get screen dimensions to ensure the dialog fits
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            
            // Calculate the maximum dialog width (75% of screen)
            int maxWidth = (int)(displayMetrics.widthPixels * 0.75);
            
            // Ensure dialog doesn't exceed screen bounds
            int adjustedWidth = Math.min(dialogWidth, maxWidth);
            
            window.setLayout(adjustedWidth, dialogHeight);
        }
    }

    /**
     * 設定 RegPanel 列表
     * @param value 目標 RegPanel 列表
     */
   public void setRegPanelList(List<RegPanel> value) {
       // Stores the caller's list without copying it. setRegAdmit, setRegDischarge, setRegShift,
       // updateRegStatus and updatePatient all write into it.
       this._listRegPanel = value;
   }

    /**
     * 取得 Panel ID
     * @return Panel ID
     */
   public int getPanelID() {
       return this._panelId;
   }

    /**
     * 設定 Panel ID
     * @param value 目標 Panel ID
     */
   public void setPanelID(int value) {
       // The value is a 1-based index into the panel list and takes effect on the next updateView.
       this._panelId = value;
   }

   public int getRegType() {
        return _regType;
   }

   public void setRegType(int value)  {
       this._regType = value;
   }

   public boolean isWardBedChangable() {
        return this._wardBedChangable;
   }

   public void setWardBedChangable(boolean value) {
        this._wardBedChangable = value;
   }

    public void setIsExternPatnIdProvided(boolean value) {
       // When true, and no preset or auto-fill applies, a change of selection copies the selected
       // bed's own patient ID and name into the fields.
       this._isExternPatnIDProvided = value;
    }

   /**
    * Packs hi into the upper 16 bits and lo into the lower ones. Example: hi 2 and lo 5 give
    * 0x20005 = 131077. lo must lie in 0..65535, or its sign bits overwrite hi.
    */
   int pairingInt(int hi, int lo) {
       return (hi << 16) | lo;
   }
   /**
    * Marks rp admitted with status 1, stores it in its list slot and mirrors inUse onto the ward
    * bed with the same sensor triple.
    */
   public void setRegAdmit(RegPanel rp) {
       rp.inUse = true;
       rp.status = 1;
       // panelID is 1-based, so panel 3 replaces index 2. An id outside 1..size skips the list
       // write, but the ward bed is still updated.
       if (_listRegPanel != null && (rp.panelID > 0 && rp.panelID <= _listRegPanel.size())) {
           _listRegPanel.set(rp.panelID - 1, rp);
       }
       // Only inUse is copied onto the matching ward bed. That keeps the free-bed searches from
       // offering this bed again.
       setBedByNRB(rp.sensor.NID, rp.sensor.RID, rp.sensor.BID, rp);

   }
   /**
    * Same path as setRegAdmit with status 2 and inUse false, so the matching ward bed becomes free
    * again.
    */
   public void setRegDischarge(RegPanel rp) {
       rp.inUse = false;
       rp.status = 2;
       if (_listRegPanel != null && (rp.panelID > 0 && rp.panelID <= _listRegPanel.size())) {
           _listRegPanel.set(rp.panelID - 1, rp);
       }
       setBedByNRB(rp.sensor.NID, rp.sensor.RID, rp.sensor.BID, rp);
   }
   /**
    * Keeps rp's own inUse and status and only stores rp and mirrors it onto the ward bed.
    */
   public void updateRegStatus(RegPanel rp) {
       if (_listRegPanel != null && (rp.panelID > 0 && rp.panelID <= _listRegPanel.size())) {
           _listRegPanel.set(rp.panelID - 1, rp);
       }
       setBedByNRB(rp.sensor.NID, rp.sensor.RID, rp.sensor.BID, rp);
   }   
   /**
    * Moves a patient's occupancy from the previous sensor position (preNID, preRID, preBID) to the
    * current one in the ward data.
    */
   public void setRegShift(RegPanel rp) {
       rp.inUse = true;
       rp.status = 1;
       if (_listRegPanel != null && (rp.panelID > 0 && rp.panelID <= _listRegPanel.size())) {
           _listRegPanel.set(rp.panelID - 1,rp) ;
       }

       // A scratch panel with the previous triple frees the old bed. setBedByNRB reads only its
       // inUse, so the copied lead and option fields do not reach the ward bed.
       RegPanel rp0 = new RegPanel();
       rp0.sensor.NID = rp.sensor.preNID ;
       rp0.sensor.RID = rp.sensor.preRID ;
       rp0.sensor.BID = rp.sensor.preBID;
       rp0.sensor.leadCount = rp.sensor.leadCount;
       rp0.sensor.leadSelect = rp.sensor.leadSelect;
       rp0.sensor.option = rp.sensor.option;
       rp0.inUse = false ;
       setBedByNRB(rp0.sensor.NID, rp0.sensor.RID, rp0.sensor.BID, rp0) ;

       // The new bed is marked last, so if the previous and current triples are equal, that bed
       // ends up in use.
       setBedByNRB(rp.sensor.NID, rp.sensor.RID, rp.sensor.BID, rp);
   }
   /**
    * Copies only the name into the stored panel. The object stays in its slot, which is written
    * back at the stored panel's own panelID - 1.
    */
   public void updatePatient(RegPanel rp) {
       if (_listRegPanel != null && (rp.panelID > 0 && rp.panelID <= _listRegPanel.size())) {
           RegPanel rp0 = _listRegPanel.get(rp.panelID - 1) ;
           rp0.patient.Name = rp.patient.Name ;
           _listRegPanel.set(rp0.panelID - 1, rp0);
       }
   }
   /**
    * Same as the RegPanel overload, but addressed by a 1-based panel number. Numbers outside
    * 1..size are ignored.
    */
   public void updatePatient(int panel, String Name) {
       if (_listRegPanel != null && (panel > 0 && panel <= _listRegPanel.size())) {
           RegPanel rp0 = _listRegPanel.get(panel - 1);
           rp0.patient.Name = Name;
           _listRegPanel.set(rp0.panelID - 1, rp0);
       }
   }
    /**
     * Called when the name field loses focus. If an admitted patient's stored name differs from
     * the typed text, the view switches to the edit-patient state and focus returns to the name
     * field.
     */
    private void onNameContentUpdated(View v, Object o) {
        Log.d(TAG, "trigger ContentUpdated event");
       // A null stored name never switches the state. Example: stored "Lee" and typed "Li" switch,
       // while typed "Lee" does not.
       if (this._rpOld.inUse && (this._rpOld.patient.Name != null && !this._rpOld.patient.Name.equals(this._txtName.getText().toString())) && this._curViewState != this.VIEW_STATE_EDIT_PATIENT) {
           Log.d(TAG,"change to edit patient status");
           render(this.VIEW_STATE_EDIT_PATIENT);
           this._txtName.requestFocus();
       }
    }
    /**
     * Example: ward " 301" and bed "A" give "301A". Auto-fill off, or a blank ward name, gives the
     * empty string.
     */
    private String getAutoPatientID() {
       if (this._isAutoFillPatnID && _curBed != null && _curBed.wardBed != null
               && _curBed.wardBed.WardName != null && !_curBed.wardBed.WardName.trim().isEmpty()) {
           return _curBed.wardBed.WardName.trim() + _curBed.wardBed.BedLabel.trim();
       }

       return "";
    }

    /**
     * The first press only shows the confirm button. Nothing is sent until the confirm button is
     * pressed.
     */
    private void onClickBtnAdmit(View sender) {
       render(VIEW_STATE_ADMIT_CONFIRM);
    }
    /**
     * Checks the ID's form and the optional name's form, shows a message box for the first failure
     * and returns false. Any other input returns true.
     */
    private boolean validField(String id, String name) {
       if (id == null || id.isEmpty()) {
           ShowMessageBox("Patient ID CANNOT BE Empty","Error", true);
           return false;
       }   
       // The lookahead limits the ID to 3 to 16 characters. The body allows letters, digits,
       // hyphen and underscore, but no two hyphens or underscores in a row. Example: "AB-12"
       // passes, while "A--1" and "AB" fail.
       String strExp = "^(?=.{3,16}$)((?!.*--)(?!.*__)(?!.*-_)(?!.*_-)[a-zA-Z0-9-_]+)+$" ;
            Pattern rgx = Pattern.compile(strExp);
            Matcher matcher = rgx.matcher(id);
            if (!matcher.matches()) {
                ShowMessageBox("Patient ID should be 3 - 16 characters [Numbers/Alphabets only].", "Admission", true);
                return false ;
            }
            // The name is optional, so null or empty passes. A given name must be 1 to 16
            // characters from the allowed class, with the same rule on adjacent hyphens and
            // underscores.
            if (name != null && !name.isEmpty()) {
                String nameExp = "^(?=.{1,16}$)((?!.*--)(?!.*__)(?!.*-_)(?!.*_-)[\\w-\\?◎\\s]+)$";
                Pattern rgx1 = Pattern.compile(nameExp);
                Matcher matcher1 = rgx1.matcher(name);
                if (!matcher1.matches()) {
                ShowMessageBox(getTranslated("MSG_PATNNAME_INVALID", "Name is too long (>16) or contains illegal characters"), getTranslated("MSG_BOX_TITLE_ADMISSION", "Admission"), true);
                return false;
                }
                    return true ;
            }   
       return true;
    }
    /**
     * Scans every panel for an in-use entry with the same ID. A match shows a message and returns
     * true. A null list or a null ID returns false.
     */
    private boolean checkRedundant(String id) {
       if (_listRegPanel != null && id != null) {
           for (RegPanel rp : _listRegPanel) {
               if (rp.inUse && (rp.patient.ID != null && rp.patient.ID.equals(id))) {
                  ShowMessageBox(getTranslated("MSG_PATN_PRE_EXISTS", "Patient ID Already Admitted"), getTranslated("MSG_BOX_TITLE_ADMISSION", "Admission"), true) ;
                   return true;
               }
           }
       }
       return false;
    }
    private void onClickBtnAdmitConfirm(View sender) {
        // Joined: an invalid or already admitted patient ID stops here with a message and the
        // dialog stays open (validField and checkRedundant were never called).
        String id = String.valueOf(_txtPatient.getText());
        // validField runs first and shows its own message. checkRedundant then runs only for a
        // well-formed ID, so at most one box appears.
        if (!validField(id, String.valueOf(_txtName.getText())) || checkRedundant(id)) return;

        // _curBed is normally a bed object from _curWardGroup.beds, so these writes also mark that
        // ward entry in use before the event is sent.
        if (mRegisterAcceptor != null) {
            _curBed.panelID = _panelId;
            _curBed.inUse = true;
            _curBed.patient.ID = String.valueOf(_txtPatient.getText());
            _curBed.patient.Name = String.valueOf(_txtName.getText());
            _curBed.visitNo = _strVisitNo;
            _curBed.patient.BirthDate = _patnDOB;
            _curBed.patient.Gender = _patnGender;
            mRegisterAcceptor.onRegAdmitEvent(2, _curBed);
        }

       // The dialog closes even with no acceptor set, and then nothing is reported.
       this.dismiss();
    }

     private void onClickBtnDischarge(View sender) {
        render(VIEW_STATE_DC_CONFIRM);
     }

     /**
      * No field validation happens here. The current fields and inUse false go out with the
      * selected bed.
      */
     private void onClickBtnDischargeConfirm(View sender) {

        if (mRegisterAcceptor != null) {
            _curBed.panelID = _panelId;
            _curBed.inUse = false;
            _curBed.patient.ID = String.valueOf(_txtPatient.getText());
            _curBed.patient.Name = String.valueOf(_txtName.getText());
            mRegisterAcceptor.onRegDischargeEvent(2, _curBed);
        }

       this.dismiss();
     }

    /**
     * Cancel closes the dialog, except in the two ward-list states, where it returns to the
     * previous state and restores the text fields.
     */
    private void onClickBtnCancel(View sender) {

       if (_curViewState != VIEW_STATE_ADMIT_LISTWARDS && _curViewState != VIEW_STATE_SHIFT_LISTWARDS) {
            this.dismiss();
       }
       else {
          // ADMIT_LISTWARDS returns to the admit trigger, and SHIFT_LISTWARDS returns to the
          // discharge trigger.
          if (_curViewState== VIEW_STATE_ADMIT_LISTWARDS) {
             render(VIEW_STATE_ADMIT_TRIGGER);
          }
          else {
             render(VIEW_STATE_DC_TRIGGER);
          }
           // Undoes the hiding done by case 3 of onWardBedSelect. render has already switched the
           // layout back to mode 1.
           if (_wardGroupMenu != null) {
           _wardGroupMenu.setVisibility(View.GONE);
           }
           _txtName.setVisibility(View.VISIBLE);
           if (_txtPatient != null) {
            _txtPatient.setVisibility(View.VISIBLE);
           }
           if (_txtAlias != null) {
              _txtAlias.setVisibility(View.VISIBLE);
           }
       }
    }

    private void onClickBtnReplace(View sender) {
       render(VIEW_STATE_REPLACE_CONFIRM);
    }

    private void onClickBtnReplaceConfirm(View sender) {

        if (mRegisterAcceptor != null) {
            _curBed.panelID = _panelId;
            _curBed.inUse = true;
            _curBed.patient.ID = String.valueOf(_txtPatient.getText());
            _curBed.patient.Name = String.valueOf(_txtName.getText());
            // inUse stays true, because a device swap keeps the patient on the panel.
            mRegisterAcceptor.onRegSwapSensorEvent(2, _curBed);
        }

       this.dismiss();
    }

    private void onClickBtnShift(View sender) {
        render(VIEW_STATE_SHIFT_CONFIRM);
    }

    /**
     * Reports the newly selected bed with the patient fields. The previous position is in _rpOld
     * and is not sent here.
     */
    private void onClickBtnShiftConfirm(View sender) {

        if (mRegisterAcceptor != null) {
            _curBed.panelID = _panelId;
            _curBed.inUse = true;
            _curBed.patient.ID = String.valueOf(_txtPatient.getText());
            _curBed.patient.Name = String.valueOf(_txtName.getText());
            mRegisterAcceptor.onRegTransferEvent(2, _curBed);
        }

       this.dismiss();
    }

     private void onClickBtnRetrieve(View v) {

    }

    /**
     * type 1 steps to a ward with a free bed, type 2 steps to the next free bed and type 3 opens
     * the ward menu. Other types are ignored. Both the ward and bed cases then refill the fields
     * according to whether the panel is admitted.
     */
    @Override
    public void onWardBedSelect(int type, int val) {
       if (_curWardGroup == null || _curBed == null) {
           Log.e(TAG, "OnWardBedSelect: _curWardGroup or _curBed is null. Cannot proceed.");
           return;
       }
       
       Log.v("WardBedSelect", "ADTMgrDlg handler");
        switch (type) {
            case 1: // ward
                Log.v("WardBedSelect", "ADTMgrDlg handler step  SEL_TYPE_WARD");
                // A val of 1 moves forward. Any other value moves backward, with wraparound.
                moveWardTo(val == 1, _curWardGroup, _curBed);
                if (_wardBedSelector != null) {
                   _wardBedSelector.updateData(_curBed.wardBed.WardName,_curBed.wardBed.BedLabel);
                }
                // Example: an admitted patient on 1/2/3 with a new bed on 1/2/4 differs in BID, so
                // with shift enabled the view becomes the shift trigger.
                if (_rpOld.inUse) {
                    if ((_rpOld.sensor.NID != _curBed.sensor.NID
                            || _rpOld.sensor.RID != _curBed.sensor.RID
                            || _rpOld.sensor.BID != _curBed.sensor.BID)
                            && _enableShift == true) {
                        this._isShift = true;
                        render(VIEW_STATE_SHIFT_TRIGGER);
                    }
                    // An admitted patient's ID and name stay in the fields whatever bed is
                    // selected.
                    _txtPatient.setText(_rpOld.patient.ID);
                    _txtName.setText(_rpOld.patient.Name);
                } else if (_isAutoFillPatnID) {
                    _txtPatient.setText(getAutoPatientID());
                      if (_txtAlias != null) {
                        _txtAlias.setText(getAutoPatientID());
                    }
                }
                else if(this._isExternPatnIDProvided) {
                    _txtPatient.setText(this._curBed.patient.ID);
                    _txtName.setText(this._curBed.patient.Name);
                 }
                break;
            case 2: // bed
                Log.v("WardBedSelect", "ADTMgrDlg handler step SEL_TYPE_BED");
                // While an admitted patient is shown in the discharge view, the bed press offers
                // device replacement instead of moving the bed.
                if (_rpOld.inUse && _curViewState == VIEW_STATE_DC_TRIGGER) {
                    render(VIEW_STATE_REPLACE_TRIGGER);
                } else {
                    moveToNextBed(_curWardGroup, _curBed);
                      if (_wardBedSelector != null) {
                         _wardBedSelector.updateData(_curBed.wardBed.WardName,_curBed.wardBed.BedLabel);
                    }
                    if (_rpOld.inUse) {
                        if ((_rpOld.sensor.NID != _curBed.sensor.NID
                                || _rpOld.sensor.RID != _curBed.sensor.RID
                                || _rpOld.sensor.BID != _curBed.sensor.BID)
                                && _enableShift) {
                            this._isShift = true;
                            render(VIEW_STATE_SHIFT_TRIGGER);
                        }
                        _txtPatient.setText(_rpOld.patient.ID);
                        _txtName.setText(_rpOld.patient.Name);
                    } else if (_isAutoFillPatnID) {
                        _txtPatient.setText(getAutoPatientID());
                          if (_txtAlias != null) {
                            _txtAlias.setText(getAutoPatientID());
                        }
                    }
                    else if(this._isExternPatnIDProvided) {
                        _txtPatient.setText(this._curBed.patient.ID);
                        _txtName.setText(this._curBed.patient.Name);
                     }
                }
                break;
            case 3: // ward group
                Log.v("WardBedSelect", "ADTMgrDlg handler step SEL_TYPE_WARD_GRP");
                // Hides the text fields so the ward menu can use their space. Cancel or a menu
                // pick shows them again.
                _txtPatient.setVisibility(View.GONE);
                if (_txtAlias != null) {
                  _txtAlias.setVisibility(View.GONE);
                }
                _txtName.setVisibility(View.GONE);
                if (_wardGroupMenu != null) {
                  _wardGroupMenu.setVisibility(View.VISIBLE);
                  _wardGroupMenu.setCurWard(_curWardGroup);
                  _wardGroupMenu.setWardGroups(_listWardGroup);
                }
                // An admitted panel opens the shift variant and a free panel the admit variant, so
                // Cancel knows which state to return to.
                if (_rpOld.inUse) {
                    render(VIEW_STATE_SHIFT_LISTWARDS);
                } else {
                    render(VIEW_STATE_ADMIT_LISTWARDS);
                }
                break;
        }
    }
   /**
    * Prefills an admission from rp and goes straight to the confirm state. DOB and gender reset
    * first, so stale values from an earlier call are not reused.
    */
   public void setRegPanelDirect(RegPanel rp) {
       _patnDOB = "" ;
       _patnGender = -1 ;
       if (_curWardGroup == null && _lnkWardGroups != null && !_lnkWardGroups.isEmpty()) {
           _curWardGroup = _lnkWardGroups.getFirst();
       }
       
       // This overwrites panelID and inUse on the caller's rp object itself.
       rp.panelID = _panelId ;
       rp.inUse = false ;
       // An unknown ward name leaves the ward and bed unchanged. A known ward with an unknown
       // label changes the ward but keeps _curBed.
       findCurWardBed(rp.wardBed.WardName,rp.wardBed.BedLabel,_curWardGroup,_curBed);
        if (_wardBedSelector != null) {
         _wardBedSelector.updateData(_curBed.wardBed.WardName,_curBed.wardBed.BedLabel);
      }

       _txtPatient.setText(rp.patient.ID);
       _txtName.setText(rp.patient.Name);
       this._strVisitNo = rp.visitNo ;
       this._patnDOB = rp.patient.BirthDate ;
       this._patnGender = rp.patient.Gender ;
       // The trigger step is skipped, so the confirm button shows at once.
       render(VIEW_STATE_ADMIT_CONFIRM);
    }   
    /**
     * Selects the named ward and its first free bed, restores the text layout and picks the next
     * state from the admission status. No match for the name leaves the selection as it was.
     */
    @Override
    public void onWardMenuSelect(String wardName) {
       if (_curWardGroup == null) {
           Log.e(TAG, "OnWardMenuSelect: _curWardGroup is null. Cannot proceed.");
           return;
       }
        locateWardByName(wardName, _curWardGroup, _curBed);

        _txtPatient.setVisibility(View.VISIBLE); 
         _txtName.setVisibility(View.VISIBLE); 
        if (_txtAlias != null) {
           _txtAlias.setVisibility(View.VISIBLE);
         }
        if (_wardGroupMenu != null) {
          _wardGroupMenu.setVisibility(View.GONE);
        }
        if (_wardBedSelector != null) {
           _wardBedSelector.updateData(_curBed.wardBed.WardName, _curBed.wardBed.BedLabel);
        }

        if (_rpOld.inUse) {
            // Equal NID, RID and BID mean _curBed is still the admitted position, so the view
            // returns to discharge. Any other position offers a shift when shifting is enabled.
            if (_rpOld.sensor.NID == _curBed.sensor.NID && _rpOld.sensor.RID == _curBed.sensor.RID && _rpOld.sensor.BID == _curBed.sensor.BID) {
                render(VIEW_STATE_DC_TRIGGER);
            } else if (_enableShift) {
            this._isShift = true;
            render(VIEW_STATE_SHIFT_TRIGGER);
            }
            _txtPatient.setText(_rpOld.patient.ID);
            _txtName.setText(_rpOld.patient.Name);
        } else {
            // A free panel goes back to the admit trigger, with the ID auto-filled when that
            // option is on.
            if (_isAutoFillPatnID) {
                _txtPatient.setText(getAutoPatientID());
            }
            render(VIEW_STATE_ADMIT_TRIGGER);
        }

    }

    /**
     * Stops at the first ward whose name equals wardName. It returns true only when that ward also
     * has a free bed, which then becomes _curBed.
     */
    private boolean locateWardByName(String wardName, WardGroup curWard, RegPanel curBed) {
        boolean res = false;
        WardGroup wg;
        for (var i : _lnkWardGroups) {
            wg = i;
            if (wg.ward.Name.equals( wardName )) {
                _curWardGroup = wg;
                res = getAvailBedInWard(_curWardGroup, _curBed);
                break;
            }
        }
        return res;
    }

    /**
     * Walks forward or backward with wraparound from the current ward to the first ward that has a
     * bed not in use, then selects that ward's first free bed. An empty ward list does nothing.
     */
    private void moveWardTo(boolean next, WardGroup curWard, RegPanel curBed) {
        if (_lnkWardGroups.isEmpty()) {
            return;
        }

        // Finds the node for _curWardGroup by equals, building next and previous links on the way.
        // Equal wards resolve to the first index that indexOf returns.
        LinkedListNode<WardGroup> currentNode = null;
        LinkedListNode<WardGroup> node = new LinkedListNode<WardGroup>(_lnkWardGroups.getFirst());

        while (node != null) {
             if (node.getValue().equals(_curWardGroup)) {
                currentNode = node;
                break;
            }

             // Link each node to its neighbours so the search can walk the list.
            if (node.getNext() == null && _lnkWardGroups.indexOf(node.getValue()) < _lnkWardGroups.size() - 1) {
                 node.setNext(new LinkedListNode<WardGroup>(_lnkWardGroups.get(_lnkWardGroups.indexOf(node.getValue()) + 1)));
            }

             if (node.getPrevious() == null && _lnkWardGroups.indexOf(node.getValue()) > 0) {
                 node.setPrev(new LinkedListNode<WardGroup>(_lnkWardGroups.get(_lnkWardGroups.indexOf(node.getValue()) - 1)));
            }
            node = node.getNext();
        }
         // An unknown current ward starts the search from the first ward.
         if (currentNode == null){
           currentNode = new LinkedListNode<WardGroup>(_lnkWardGroups.getFirst());
         }
        LinkedListNode<WardGroup> nodeToMove = currentNode;
        // Iterate through all wards to find the next one with availability.
        // The loop runs up to the size of the list to prevent an infinite loop.
        for(int i = 0; i < _lnkWardGroups.size(); i++) {
            // Example: wards A, B and C, current A, forward. B has 0 free beds and C has 2, so the
            // loop stops on C after two steps.
            nodeToMove = next ? getNextWardInternal(nodeToMove) : getPrevWardInternal(nodeToMove);

            // Null-safe count of the free beds in the candidate ward.
            long availableBedsCount = 0; // Use 'long' to match the return type of count()
            if (nodeToMove != null && nodeToMove.getValue() != null && nodeToMove.getValue().beds != null) {
                availableBedsCount = nodeToMove.getValue().beds.stream().filter(bed -> !bed.inUse).count();
            }

            if (availableBedsCount > 0) {
                break;
            }
        }

        // After the loop, nodeToMove will either be the last visited node or null.
        // We only update the state if a node was found.
        if (nodeToMove != null) {
            // When the start ward was found and no ward has a free bed, n steps wrap back to it,
            // so the ward stays and _curBed is left unchanged.
            _curWardGroup = nodeToMove.getValue();
            getAvailBedInWard(_curWardGroup, _curBed);
        }
    }

   /**
    * Looks up the ward by exact name, then the bed by exact label, and repoints _curWardGroup and
    * _curBed at the objects in the ward list.
    */
   private void findCurWardBed(String wardName, String bedLabel,WardGroup curWard, RegPanel curBed) {
       // Find the WardGroup that matches the given wardName
        WardGroup foundWardGroup = null;
        if (_lnkWardGroups != null) {
            for (WardGroup wg : _lnkWardGroups) {
                if (wg.ward.Name.equals(wardName)) {
                    foundWardGroup = wg;
                    break;
                }
            }
        }
        
        // Update the current ward group
        if (foundWardGroup != null) {
            _curWardGroup = foundWardGroup;
            Log.d(TAG, String.format("curBedLabel = %s", bedLabel));
            if (_curWardGroup.beds != null) {
                for(var i: _curWardGroup.beds){
                    if (i.wardBed.BedLabel.equals( bedLabel)) {
                        _curBed = i;
                        break;
                    }
                }
            }
        } else {
            Log.e(TAG, "Ward not found: " + wardName);
        }
   }

   /**
    * A null list is ignored and the previous wards are kept. Otherwise both ward lists are rebuilt
    * and the selection resets to the first ward.
    */
   public void setWardGroups(List<WardGroup> groups) {
      if (groups == null) return;

      // Each group is rebuilt through the WardGroup(WardGroup) constructor before it is stored.
      _listWardGroup = new ArrayList<>();
      for (var i : groups
      ) {
         WardGroup wg = new WardGroup(i);
         _listWardGroup.add(wg);
      }
      
      _lnkWardGroups.clear();
     // Both lists now hold the same objects, so a change made through one shows through the other.
     for (var wg : _listWardGroup) _lnkWardGroups.addLast(wg);

      // Set _curWardGroup to the first ward, or null when there is none
      if (!_lnkWardGroups.isEmpty()) {
            _curWardGroup = _lnkWardGroups.getFirst();
            Log.v(TAG, String.format("setWardGroup , ward.name=%s",_curWardGroup.ward.Name));
        } else {
            _curWardGroup = null;
        }  
       // Example: ward names "ICU" and "3A01" give maxDigit 4. If every name is null or empty,
       // _digitWard keeps its previous value and the selector is not updated.
       int maxDigit = 0 ;

        if (_listWardGroup != null) {
           for (var i : _listWardGroup) {
              if (i.ward.Name != null)
                if (i.ward.Name.length() > maxDigit) maxDigit = i.ward.Name.length();
           }
        }
        if (maxDigit > 0) {
            _digitWard = maxDigit;
        }
        if (_wardBedSelector != null) {
            if (maxDigit > 0) {
            _wardBedSelector.setDigitWard(_digitWard);
            _wardBedSelector.setDigitBed(_digitBed);
            }
        }
       Log.v(TAG, String.format("setWardGroups digitWard=%d",_digitWard));
   }

   /**
    * Example: with 4 wards, index 3 gives (3 + 1) % 4 = 0, which wraps to the first ward. A null
    * or unknown node falls back to the first ward.
    */
   private LinkedListNode<WardGroup> getNextWardInternal(LinkedListNode<WardGroup> curWard) {
       // Get the next ward, wrapping around to the first one
       if (curWard == null) {
           // If a null starting point is given, return the first ward.
           return !this._lnkWardGroups.isEmpty() ? new LinkedListNode<WardGroup>(this._lnkWardGroups.getFirst()) : null;
       }

       int currentIndex = this._lnkWardGroups.indexOf(curWard.getValue());
       if (currentIndex == -1) {
           // If the ward isn't found, default to the first ward.
           return !this._lnkWardGroups.isEmpty() ? new LinkedListNode<WardGroup>(this._lnkWardGroups.getFirst()) : null;
       }

       // Calculate the next index, with wraparound to the beginning of the list.
       int nextIndex = (currentIndex + 1) % this._lnkWardGroups.size();

       // Return a new node wrapping the next WardGroup value.
       return new LinkedListNode<WardGroup>(this._lnkWardGroups.get(nextIndex));
   }

   /**
    * Example: with 4 wards, index 0 gives (0 - 1 + 4) % 4 = 3, which wraps to the last ward.
    * Adding the size first keeps the modulo from going negative.
    */
   private LinkedListNode<WardGroup> getPrevWardInternal(LinkedListNode<WardGroup> curWard) {
       // Get the previous ward, wrapping around to the last one
       if (curWard == null) {
           // If a null starting point is given, return the last ward.
           return !this._lnkWardGroups.isEmpty() ? new LinkedListNode<WardGroup>(this._lnkWardGroups.getLast()) : null;
       }

       int currentIndex = this._lnkWardGroups.indexOf(curWard.getValue());
       if (currentIndex == -1) {
           // If the ward isn't found, default to the last ward.
           return !this._lnkWardGroups.isEmpty() ? new LinkedListNode<WardGroup>(this._lnkWardGroups.getLast()) : null;
       }

       // Calculate the previous index, with wraparound to the end of the list.
       int prevIndex = (currentIndex - 1 + this._lnkWardGroups.size()) % this._lnkWardGroups.size();

       // Return a new node wrapping the previous WardGroup value.
       return new LinkedListNode<WardGroup>(this._lnkWardGroups.get(prevIndex));
    }

   /**
    * Matches the first bed whose label equals bedLabel. Null labels never match. On a hit, _curBed
    * points at that bed object.
    */
   private boolean getBedByName(WardGroup curWard, String bedLabel, RegPanel curBed) {
      boolean res = false ;
       if (curWard != null && curWard.beds != null) {
           for(var i : curWard.beds){
               if (i.wardBed.BedLabel != null && i.wardBed.BedLabel.equals(bedLabel)) {
                   _curBed = i;
                   res = true ;
                   break;
               }
           }
       }
       return res;
    }

    /**
     * The first ward with an equal name becomes _curWardGroup even when the bed is missing, and
     * the search stops there. A later ward with the same name is never examined.
     */
    private boolean getWardBedByName(String wardName, String bedLabel, WardGroup curWard, RegPanel curBed) {
        boolean res = false;
       if (_lnkWardGroups != null) {
           for(var i : _lnkWardGroups){
               if (i.ward.Name != null && i.ward.Name.equals(wardName)) {
                   _curWardGroup = i;
                   res = getBedByName(_curWardGroup, bedLabel, _curBed);
                   break;
               }
           }
       }
       return res;
    }

    /**
     * Finds the first bed in any ward whose NID, RID and BID all match, and copies only curBed's
     * inUse onto it. It returns true when a bed matched.
     */
    private boolean setBedByNRB(int NID, int RID, int BID, RegPanel curBed) {
       boolean res = false ;
       boolean bFound = false;
       if (_lnkWardGroups != null) {
           for(var i : _lnkWardGroups){
               bFound = false;
               if (i.beds != null) {
                   for (int j = 0; j < i.beds.size(); j++) {
                       RegPanel xbed = i.beds.get(j);
                       if (xbed.sensor.NID == NID && xbed.sensor.RID == RID && xbed.sensor.BID == BID) {
                           xbed.inUse = curBed.inUse;       
                           i.beds.set(j,xbed) ;
                           res = true ;
                           bFound = true;
                           break;
                       }
                   }
               }
               if (bFound == true) break;
           }
       }
       return res;
    }

    /**
     * Moves _curBed to the next free bed in the same ward, wrapping past the end. It returns early
     * unless curNode's name equals the ward name stored in curBed.
     */
    private void moveToNextBed(WardGroup curNode, RegPanel curBed) {
        if (curNode == null || curBed == null || curNode.ward.Name == null || !curNode.ward.Name.equals(curBed.wardBed.WardName)) {
        Log.w(TAG, "MoveToNextBed: Invalid current node or bed selection.");
           return;
       }
        Log.v(TAG, String.format("MoveToNextBed,curBed:%s",curBed.wardBed.BedLabel));
        // The LinkedList copy supplies indexOf and get. The bed objects inside it are the ward's
        // own.
        LinkedList<RegPanel> llRP = new LinkedList<RegPanel>(curNode.beds);
        if (llRP.isEmpty()) {
            return;
        }

        LinkedListNode<RegPanel> llNode = null;
        LinkedListNode<RegPanel> node = new LinkedListNode<RegPanel>(llRP.getFirst());
        while (node != null) {
            // Beds are matched by label, so if two beds share a label the first one wins.
            if (node.getValue().wardBed.BedLabel.equals(curBed.wardBed.BedLabel)) {
                Log.v(TAG,"hit");
                llNode = node;
                break;
            }

             if (node.getNext() == null && llRP.indexOf(node.getValue()) < llRP.size() - 1) {
                 node.setNext(new LinkedListNode<RegPanel>(llRP.get(llRP.indexOf(node.getValue()) + 1)));
            }
            node = node.getNext();
        }

        if (llNode == null) {
            Log.e(TAG, "MoveToNextBed: Current bed not found in the ward's bed list.");
            return;
        }

       // Example: beds 1, 2 and 3, current 1, bed 2 in use and bed 3 free. Step one skips 2, and
       // step two selects 3. If all other beds are in use, the size steps wrap back to the current
       // bed.
       for (int j = 0; j < llRP.size(); j++) {
            llNode = nextBedInternal(llRP, llNode);

           // Skip a missing node or a bed that is in use.
           if (llNode == null || llNode.getValue().inUse) {
               continue;
            }

            String bedLabel = llNode.getValue().wardBed.BedLabel;
            getBedByName(_curWardGroup, bedLabel, _curBed);
            break; // Found an available bed, so exit the loop.
        }
    }

    /**
     * Example: 3 beds at index 2 give (2 + 1) % 3 = 0. A null node, an empty list or a value that
     * is not in the list gives null.
     */
    private LinkedListNode<RegPanel> nextBedInternal(LinkedList<RegPanel> ll, LinkedListNode<RegPanel> n) {
        if (n == null || ll.isEmpty()) {
            return null;
        }

        int currentIndex = ll.indexOf(n.getValue());

        if (currentIndex == -1) {
            return null;
        }

        int nextIndex = (currentIndex + 1) % ll.size();

        return new LinkedListNode<RegPanel>(ll.get(nextIndex));
    }

    /**
     * Takes the first bed in list order whose inUse is false, and returns false when there is none
     * or when the ward or its beds are null.
     */
    private boolean getAvailBedInWard(WardGroup curNode, RegPanel rp) {
        boolean hit = false;
        if (curNode != null && curNode.beds != null) {
            for (var i : curNode.beds) {
                if (!i.inUse) {
                    hit = true;
                    _curBed = i;
                    break;
                }
            }
        }
        return hit;
    }

    /**
     * Example: current ward A is full and B has a free bed, so B becomes the ward and its first
     * free bed becomes _curBed. If no ward has a free bed, both stay as they were.
     */
    private void getAvailWardBed(WardGroup curNode, RegPanel rp) {
        if (_lnkWardGroups == null || _lnkWardGroups.isEmpty()) {
            // No wards to search through, so do nothing.
            return;
        }

        // Start the search from the ward that was previously set.
        WardGroup currentSearchWard = _curWardGroup;
        if (currentSearchWard == null) {
            // If _curWardGroup is null, start from the first ward in the list.
            currentSearchWard = _lnkWardGroups.getFirst();
        }

        // Loop through each ward to find one with an available bed.
        // The loop runs up to the number of wards to prevent an infinite cycle.
        for (int i = 0; i < _lnkWardGroups.size(); i++) {
            // First, check if the current ward has an available bed.
            if (getAvailBedInWard(currentSearchWard, _curBed)) {
                // If a bed was found, a valid ward is found. Update the current ward
                // and exit the method to stop the search.
                _curWardGroup = currentSearchWard;
                return;
            }

            // If no bed is found, move to the next ward in the list.
            int currentIndex = _lnkWardGroups.indexOf(currentSearchWard);
            int nextIndex = (currentIndex + 1) % _lnkWardGroups.size();
            currentSearchWard = _lnkWardGroups.get(nextIndex);
        }
        
        // If the loop completes, it means no ward with an available bed was found.
        // The method will end, and _curWardGroup and _curBed will retain their last state.
    }

    /**
     * Matches RID and BID only, across _listWardGroup, and returns the first hit. With no hit it
     * returns a new empty RegPanel, never null.
     */
    private RegPanel getWardBedByNRB(int RID,int BID){
        RegPanel rp = new RegPanel();
        if (_listWardGroup != null){
            for (var i :_listWardGroup) {
                boolean found = false;
                 
                if (i.beds != null) {
                    for(var b: i.beds) {
                        if(b.sensor.RID == RID && b.sensor.BID == BID) {
                            rp = b;
                            found = true;
                            break;
                        }
                    }
                }

                if(found){
                    break;
                }
            }
        }
        return rp;
    }
    /**
     * Redraws from this panel's list entry. An admitted panel shows its patient with the discharge
     * state, and a free panel gets a free bed, any presets and the admit state. A missing ward,
     * list or valid panel id only logs.
     */
    public void updateView() {
       if (_lnkWardGroups != null && !_lnkWardGroups.isEmpty()) {
           if ((_listRegPanel != null && !_listRegPanel.isEmpty()) && (this._panelId > 0 && this._listRegPanel.size() >= this._panelId)) {
               RegPanel rp = _listRegPanel.get(this._panelId - 1);
               // _rpOld is the list entry itself. A setReg call that replaces the slot leaves
               // _rpOld on the earlier object until the next updateView.
               this._rpOld = rp;
               Log.d(TAG, String.format("adtMgrForm.updateView =>panel=%d,wardBed=%s,inUse=%b,status=%d,_useFixedWardBed=%b", rp.panelID, rp.wardBed.WardName + rp.wardBed.BedLabel, rp.inUse, rp.status,_useFixedWardBed));
               if (rp.inUse) {
                   // Re-selects the bed by the stored ward name and bed label, so the selector
                   // opens on the patient's current bed.
                   getWardBedByName(rp.wardBed.WardName, rp.wardBed.BedLabel, _curWardGroup, _curBed);
                   if (_wardBedSelector != null) {
                      _wardBedSelector.setReadOnly(_useFixedWardBed);
                       _wardBedSelector.updateData(_curBed.wardBed.WardName, _curBed.wardBed.BedLabel);
                   }
                   this._txtPatient.setText(this._rpOld.patient.ID);
                   this._txtName.setText(this._rpOld.patient.Name);
                   // A fixed ward and bed keeps the selector read-only in the discharge view.
                   render(VIEW_STATE_DC_TRIGGER, this._useFixedWardBed);
                   _wardBedSelector.setEnableShift(_enableShift);
               } else {
                   // Patient is not in use, so we can admit a new one.
                   Log.v(TAG, "Patient not admitted, show admit options");
                   
                   // Ensure _curWardGroup is initialized before use
                   if (_curWardGroup == null && !_lnkWardGroups.isEmpty()) {
                       _curWardGroup = _lnkWardGroups.getFirst();
                       Log.v(TAG, "_lnkWardGroups.getFirst()");
                   }
                   
                   // Starts from the current ward and takes the first ward with a free bed, so
                   // reopening a free panel does not reuse an occupied bed.
                   getAvailWardBed(_curWardGroup, _curBed);
                   Log.v(TAG, String.format("_lnkWardGroups.getFirst(),bed=%s",_curBed.wardBed.BedLabel));
                      if (_wardBedSelector != null) {
                        _wardBedSelector.setReadOnly(false);
                    }

                   // A preset ward and bed overrides the free-bed search once and is then cleared.
                   if (this._assignedWard != null && !this._assignedWard.isEmpty()) {
                       getWardBedByName(this._assignedWard, this._assignedBed, this._curWardGroup, this._curBed);
                       this._assignedWard = "";
                       this._assignedBed = "";
                   }

                    if (_wardBedSelector != null) {
                       _wardBedSelector.updateData(_curBed.wardBed.WardName,_curBed.wardBed.BedLabel);
                   }

                   this._txtName.setText("");
                   this._txtPatient.setText("");
                   _wardBedSelector.setEnableShift(true);
                   // A preset patient wins over auto-fill and the external ID. Its DOB and gender
                   // are used only when they are given.
                   if (this._assignedPatn != null && !this._assignedPatn.isEmpty()) {
                       this._txtPatient.setText(this._assignedPatn);
                       this._txtName.setText(this._assignedName);
                       this._assignedPatn = "";
                       this._assignedName = "";
                       
                       if(this._assignedDOB != null && !this._assignedDOB.isEmpty()) {
                           // The DOB is normalised to yyyy-MM-dd through a round trip, and only
                           // when parsing yields a Date.
                           Date dobDate = TimeUtil.ToDateTime(this._assignedDOB, "yyyy-MM-dd");
                           if (dobDate != null) {
                               this._patnDOB = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dobDate);
                           }
                       }

                       // Gender is copied only when it is greater than 0, so 0 or -1 keep the
                       // earlier value.
                       if (this._assignedGender > 0) {
                           this._patnGender = this._assignedGender;
                       }
                       Log.d(TAG,String.format("_assignedPatn=%s,name=%s,dob=%s,gender=%d",this._assignedPatn,this._assignedName,this._patnDOB, this._patnGender));

                   }else if (this._isAutoFillPatnID) {
                       this._txtPatient.setText(getAutoPatientID());
                   }
                   else if(this._isExternPatnIDProvided) {
                       this._txtPatient.setText(this._curBed.patient.ID);
                       this._txtName.setText(this._curBed.patient.Name);
                   }

                   // The selector was just set editable, so this passes false unless something
                   // made it read-only again.
                   render(VIEW_STATE_ADMIT_TRIGGER, _wardBedSelector != null && _wardBedSelector.isReadOnly());
               }

               // --- Shared UI Logic ---
               if (_useAliasId) {
                    if (_txtAlias != null) {
                      this._txtAlias.setText(this._curBed.wardBed.WardName.trim() + this._curBed.wardBed.BedLabel.trim());
                      this._txtPatient.setVisibility(View.GONE);
                      this._txtAlias.setVisibility(View.VISIBLE);
                    }
               } else {
                   this._txtPatient.setVisibility(View.VISIBLE);
                    if (_txtAlias != null) {
                       this._txtAlias.setVisibility(View.GONE);
                    }
               }
           } else {
               Log.d(TAG, "un-initialized, not both RegPanelList and panelID are provided");
           }
       } else {
           Log.d(TAG, "un-initialized, not both RegPanelList and panelID are provided");
       }
   }
   /**
    * Builds the alarm icons once, from the detect list set before show().
    */
   private void setupControls() {
       if (_alarmIconView != null) {
            renderDetect();
       }   
    }   
    /**
     * Shorthand for render with an editable ward and bed selector.
     */
    private void render(int ViewState) {
        render(ViewState, false);
   }
    /**
     * Resets every button and field to hidden or disabled, then enables those of ViewState,
     * switches the layout mode and records the state. An unknown state leaves all buttons hidden
     * and only Cancel-free layout mode 1.
     */
    private void render(int ViewState, boolean wardBedReadOnly) {
        if (this._layoutRoot == null) {
            Log.v(TAG,"render, path 2");
            // 在對話框顯示前執行 UI 初始化
            this._btnAdmit.setVisibility(View.GONE);
            this._btnAdmit.setEnabled(false);
            this._btnCancel.setVisibility(View.GONE);
            this._btnCancel.setEnabled(false);
            this._btnAdmitConfirm.setVisibility(View.GONE);
            this._btnAdmitConfirm.setEnabled(false);
            this._btnDischarge.setVisibility(View.GONE);
            this._btnDischarge.setEnabled(false);
            this._btnRetrieve.setVisibility(View.GONE);
            this._btnRetrieve.setEnabled(false);
            this._btnDischargeConfirm.setVisibility(View.GONE);
            this._btnDischargeConfirm.setEnabled(false);
            this._btnShift.setVisibility(View.GONE);
            this._btnShift.setEnabled(false);
            this._btnShiftConfirm.setVisibility(View.GONE);
            this._btnShiftConfirm.setEnabled(false);
            this._btnReplace.setVisibility(View.GONE);
            this._btnReplace.setEnabled(false);
            this._btnReplaceConfirm.setVisibility(View.GONE);
            this._btnReplaceConfirm.setEnabled(false);
            this._btnEditPatient.setVisibility(View.GONE);
            this._btnEditPatient.setEnabled(false);
            this._btnRelieveNS.setVisibility(View.GONE);
            this._btnRelieveNS.setEnabled(false);
        }
        // Hides and disables everything first, so each case below lists only what it shows.
        Log.v(TAG,"render, path 3");
        this._btnAdmit.setVisibility(View.GONE);
        this._btnAdmit.setEnabled(false);
        this._btnCancel.setVisibility(View.GONE);
        this._btnCancel.setEnabled(false);
        this._btnAdmitConfirm.setVisibility(View.GONE);
        this._btnAdmitConfirm.setEnabled(false);
        this._btnDischarge.setVisibility(View.GONE);
        this._btnDischarge.setEnabled(false);
        this._btnRetrieve.setVisibility(View.GONE);
        this._btnRetrieve.setEnabled(false);
        this._btnDischargeConfirm.setVisibility(View.GONE);
        this._btnDischargeConfirm.setEnabled(false);
        this._btnShift.setVisibility(View.GONE);
        this._btnShift.setEnabled(false);
        this._btnShiftConfirm.setVisibility(View.GONE);
        this._btnShiftConfirm.setEnabled(false);
        this._btnReplace.setVisibility(View.GONE);
        this._btnReplace.setEnabled(false);
        this._btnReplaceConfirm.setVisibility(View.GONE);
        this._btnReplaceConfirm.setEnabled(false);
        this._btnEditPatient.setVisibility(View.GONE);
        this._btnEditPatient.setEnabled(false);
        this._btnRelieveNS.setVisibility(View.GONE);
        this._btnRelieveNS.setEnabled(false);
        this._txtPatient.setEnabled(false);
        this._txtAlias.setEnabled(false); 
        this._txtName.setEnabled(false);
        // This is the caller's read-only choice. Confirm and list states override it with true
        // inside the switch.
        this._wardBedSelector.setReadOnly(wardBedReadOnly);
        this._wardBedSelector.setEnableDeviceReplace(false);
        // Mode 1 shows the text fields and alarm icons, and mode 2 replaces them with the ward
        // menu. Only the two list states use mode 2.
        int LayoutMode = 1 ;
        Log.d(TAG, "ADTMgrForm.ViewState=" + ViewState);
        switch (ViewState)
        {
            case VIEW_STATE_ADMIT_TRIGGER:
                this._btnAdmit.setVisibility(View.VISIBLE);
                this._btnAdmit.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._txtPatient.setEnabled(true);
                this._txtName.setEnabled(true);               
                break;

            case VIEW_STATE_ADMIT_CONFIRM:
                this._btnAdmitConfirm.setVisibility(View.VISIBLE);
                this._btnAdmitConfirm.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._txtPatient.setEnabled(true);    
                this._txtName.setEnabled(true);   
                this._wardBedSelector.setReadOnly(true);              
                break;

            case VIEW_STATE_ADMIT_LISTWARDS:
                this._btnAdmit.setVisibility(View.VISIBLE);
                this._btnAdmit.setEnabled(false);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._txtPatient.setEnabled(true);  
                this._txtName.setEnabled(true);  
                this._wardBedSelector.setReadOnly(true);    
                LayoutMode = 2 ;          
                break;

            case VIEW_STATE_DC_TRIGGER:
                this._btnDischarge.setVisibility(View.VISIBLE);
                this._btnDischarge.setEnabled(true);
                this._btnRetrieve.setVisibility(View.VISIBLE);
                this._btnRetrieve.setEnabled(true);
                this._txtName.setEnabled(true);     
                break;

            case VIEW_STATE_DC_CONFIRM:
                this._btnDischargeConfirm.setVisibility(View.VISIBLE);
                this._btnDischargeConfirm.setEnabled(true);
                this._btnRetrieve.setVisibility(View.VISIBLE);
                this._btnRetrieve.setEnabled(true);
                this._wardBedSelector.setReadOnly(true);               
                break;

            case VIEW_STATE_SHIFT_TRIGGER:
                this._btnShift.setVisibility(View.VISIBLE);
                this._btnShift.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                break;

            case VIEW_STATE_SHIFT_CONFIRM:
                this._btnShiftConfirm.setVisibility(View.VISIBLE);
                this._btnShiftConfirm.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._wardBedSelector.setReadOnly(true); 
                break;

            case VIEW_STATE_SHIFT_LISTWARDS:
                this._btnDischarge.setVisibility(View.VISIBLE);
                this._btnDischarge.setEnabled(false);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._wardBedSelector.setReadOnly(true); 
                LayoutMode = 2 ;          
                break;

            case VIEW_STATE_REPLACE_TRIGGER:
                this._btnReplace.setVisibility(View.VISIBLE);
                this._btnReplace.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);                
                break;

            case VIEW_STATE_REPLACE_CONFIRM:
                this._btnReplaceConfirm.setVisibility(View.VISIBLE);
                this._btnReplaceConfirm.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._wardBedSelector.setReadOnly(true);              
                break;
            case VIEW_STATE_NSCALL:
                this._btnRelieveNS.setVisibility(View.VISIBLE);
                this._btnRelieveNS.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._wardBedSelector.setReadOnly(true);              
                break;
            case VIEW_STATE_EDIT_PATIENT:
                this._btnEditPatient.setVisibility(View.VISIBLE);
                this._btnEditPatient.setEnabled(true);
                this._btnCancel.setVisibility(View.VISIBLE);
                this._btnCancel.setEnabled(true);
                this._txtName.setEnabled(true);
                this._wardBedSelector.setReadOnly(true);
                break;
            default: ;

        }
  
        // The state is recorded before showLayout. Cancel and the bed handler read it later.
        _curViewState = ViewState ;  
        _wardBedSelector.setEnableDeviceReplace(true) ;
        _wardBedSelector.setUseWardMenu(true);
        _alarmIconView.setVisibility(View.VISIBLE);
        // showLayout runs last, so in mode 2 it hides the alarm view that the previous line made
        // visible.
        showLayout(LayoutMode);
   }
    /**
     * 從 assets 下的指定路徑載入圖片資源
     *
     * @param path 圖片在 assets 下的相對路徑 (例如 "img/btn/window_minimize.png")  
     */  
   private Bitmap loadImage(String path) {
       // Returns null when the asset cannot be opened, after a long toast, or when the data does
       // not decode. The stream is closed in every case. These bitmaps are not tracked in
       // _loadedDrawables.
       AssetManager assetManager = getContext().getAssets();  
       InputStream inputStream = null;
       Bitmap bmp = null; 
       
        try {  
            // 使用 AssetManager 開啟檔案的資料流
            inputStream = assetManager.open(path);  
            
            // 將資料流解碼為 Bitmap 物件
            bmp = BitmapFactory.decodeStream(inputStream);
                    
           
        } catch (IOException ex) {  
           ex.printStackTrace();  
           Toast.makeText(getContext(), "ADTMgrDlg Exception: - " + ex.getMessage(), Toast.LENGTH_LONG).show(); 
           
        } finally {
        	if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        		
			}
        	
        }
                
    	return bmp;
   }
    
    /**
     * Returns null on an I/O error. Otherwise it records the drawable in _loadedDrawables, keyed
     * by path, so a second load of the same path keeps only the later drawable in the map.
     */
    private Drawable loadDrawable(String fileName) {
        InputStream is = null;
        Drawable drawable = null;
        
        try {
            is = getContext().getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            
            // Track the drawable for cleanup
            _loadedDrawables.put(fileName, drawable);
            
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        
        return drawable;
   }
    
    /**
     * Builds only an empty root layout and sets no content view.
     */
    private void layoutDialog1() {
        // 1. 建立根布局（LinearLayout，方向：垂直）
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不使用原始 Title
        // ---------- 建立控制項 ----------
        this._layoutRoot = new LinearLayout(getContext());
        _layoutRoot.setOrientation(LinearLayout.VERTICAL); // 子項垂直排列
        _layoutRoot.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams rootparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _layoutRoot.setLayoutParams(rootparams);
    }
    
    /**
     * Builds a horizontal row: the selector, the text fields, the ward menu, the alarm icons, then
     * two button columns. Weights divide the width, and showLayout later sets the middle weights.
     */
    private void layoutDialog() {
        // 1. 基本設定與建立根佈局
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this._layoutRoot = new LinearLayout(getContext());
        this._layoutRoot.setOrientation(LinearLayout.VERTICAL);
        this._layoutRoot.setPadding(0, 0, 0, 0);
        // Use MATCH_PARENT for both width and height to fill the dialog window.
        ViewGroup.LayoutParams rootparams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        this._layoutRoot.setLayoutParams(rootparams);

        // 2. 主容器（水平排列）
        this._layoutMain = new LinearLayout(getContext());
        this._layoutMain.setOrientation(LinearLayout.HORIZONTAL);
        // Use MATCH_PARENT to ensure it fills the space left by the root layout.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        this._layoutRoot.addView(this._layoutMain, mainParams);

        // 3. 左側欄位（占20%）
        LinearLayout.LayoutParams wardBedParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.20f
        );
        // Gives the selector column a solid dark green background, drawn behind its own content.
        this._wardBedSelector.setBackgroundColor(0xFF006400);
        this._layoutMain.addView(this._wardBedSelector, wardBedParams);

        // 4. 中間欄位（_layoutTxt 文字框容器）
        this._layoutTxt = new LinearLayout(getContext());
        this._layoutTxt.setOrientation(LinearLayout.VERTICAL);
        // The weight will be set dynamically in showLayout()
        LinearLayout.LayoutParams layoutTxtParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.00f
        );
        // The weight starts at 0, so the column takes no width until showLayout gives it one.
        this._layoutMain.addView(this._layoutTxt, layoutTxtParams);

        // 5. 文字框 1（占 _layoutTxt 高度 50%）
        LinearLayout.LayoutParams textBox1Params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.50f
        );
        // The two fields split the column height in half, because both have weight 0.50.
        this._layoutTxt.addView(this._txtPatient, textBox1Params);

        // 6. 文字框 2（占 _layoutTxt 高度 50%）
        LinearLayout.LayoutParams textBox2Params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.50f
        );
        this._layoutTxt.addView(this._txtName, textBox2Params);
        
        // 6.5 Ward Group Menu（與 _layoutTxt 同位，預設隱藏）
        LinearLayout.LayoutParams wardGroupMenuParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.00f
        );
        this._layoutMain.addView(this._wardGroupMenu, wardGroupMenuParams);
        this._wardGroupMenu.setVisibility(View.GONE);
        // 6.6 告警圖示面板（與 _layoutTxt 同位，預設顯示）
        LinearLayout.LayoutParams alarmIconViewParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.00f
        );
        this._layoutMain.addView(this._alarmIconView, alarmIconViewParams);

        // 7. 按鈕欄位（占20%）
        this._layoutBtnContainer = new LinearLayout(getContext());
        this._layoutBtnContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutBtnContainerParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.20f
        );
        // In mode 1 the weights 0.20 + 0.20 + 0.40 + 0.20 sum to 1.0. On an 800-pixel dialog that
        // gives 160, 160, 320 and 160 pixels.
        this._layoutMain.addView(this._layoutBtnContainer, layoutBtnContainerParams);

        // 8. 按鈕子欄位（左、右）
        this._layoutLBtn = new LinearLayout(getContext());
        this._layoutLBtn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutLBtnParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.50f
        );
        this._layoutBtnContainer.addView(this._layoutLBtn, layoutLBtnParams);

        this._layoutRBtn = new LinearLayout(getContext());
        this._layoutRBtn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutRBtnParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 0.50f
        );
        this._layoutBtnContainer.addView(this._layoutRBtn, layoutRBtnParams);

        // 9. 按鈕分配到 _layoutL或_layoutRBtn
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.50f
        );
        buttonParams.setMargins(2, 2, 2, 2);
        this._layoutLBtn.addView(this._btnCancel, buttonParams);     // 第一個按鈕
        this._layoutLBtn.addView(this._btnRetrieve, buttonParams);     // 第二個按鈕

        // 右側：其他按鈕
        this._layoutRBtn.addView(this._btnAdmit, buttonParams);
        this._layoutRBtn.addView(this._btnAdmitConfirm, buttonParams);
        this._layoutRBtn.addView(this._btnDischarge, buttonParams);
        this._layoutRBtn.addView(this._btnShift, buttonParams);
        this._layoutRBtn.addView(this._btnReplace, buttonParams);
        this._layoutRBtn.addView(this._btnDischargeConfirm, buttonParams);
        this._layoutRBtn.addView(this._btnShiftConfirm, buttonParams);
        this._layoutRBtn.addView(this._btnReplaceConfirm, buttonParams);
        this._layoutRBtn.addView(this._btnEditPatient, buttonParams);
        this._layoutRBtn.addView(this._btnRelieveNS, buttonParams);

        // This sets the content in the constructor, before onCreate. showLayout(1) and
        // configureWindow then apply the first layout and the window size.
        setContentView(this._layoutRoot);
        
        // Apply default layout configuration
        showLayout(1);
        
        // Apply dialog size configuration
        configureWindow();

        // Track the measured size of the content to rescale text and icons.
        this._layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // These fields remember the last handled size, so repeated layout passes at the same
            // size do nothing.
            private int lastWidth = -1;
            private int lastHeight = -1;
            
            // Copies the measured root size into dialogWidth and dialogHeight, and resizes text
            // when either one changed. Icons are resized on every pass, because the buttons can
            // change size without the root changing.
            @Override
            public void onGlobalLayout() {
                // Get the new width and height.
                int newWidth = _layoutRoot.getWidth();
                int newHeight = _layoutRoot.getHeight();
                
                // Only update if dimensions have actually changed
                if (newWidth > 0 && newHeight > 0 && 
                    (newWidth != lastWidth || newHeight != lastHeight)) {
                    
                    lastWidth = newWidth;
                    lastHeight = newHeight;
                    
                    // Update dialog width and height if they are different from current settings
                    if (newWidth != dialogWidth || newHeight != dialogHeight) {
                        // A later onStart or configureWindow works from this measured size, not
                        // from the size passed to the constructor.
                        dialogWidth = newWidth;
                        dialogHeight = newHeight;
                        
                        // Update text sizes based on new dialog height
                        updateTextSizes();
                    }
                }
                updateButtonIconSizes();
            }
        });
    }
    
    /**
     * Mode 1 gives text 0.20, alarm 0.40 and menu 0.00. Mode 2 gives the menu 0.60 and the other
     * two 0.00. Any other mode only requests a layout. The casts need the views to be inside a
     * LinearLayout, so layoutDialog must run first.
     */
    public void showLayout(int LayoutMode) {
        if (LayoutMode == 1) {
            this._wardGroupMenu.setVisibility(View.GONE);
            this._layoutTxt.setVisibility(View.VISIBLE);
            this._alarmIconView.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layouttxtlp = (LinearLayout.LayoutParams)this._layoutTxt.getLayoutParams();
            LinearLayout.LayoutParams alarmlp = (LinearLayout.LayoutParams)this._alarmIconView.getLayoutParams();
            LinearLayout.LayoutParams wardgrouplp = (LinearLayout.LayoutParams)this._wardGroupMenu.getLayoutParams();
            layouttxtlp.weight = 0.20f;
            alarmlp.weight = 0.40f;
            wardgrouplp.weight = 0.00f;
            this._layoutTxt.setLayoutParams(layouttxtlp);
            this._alarmIconView.setLayoutParams(alarmlp);
            this._wardGroupMenu.setLayoutParams(wardgrouplp);
        }
        else if (LayoutMode == 2) {
            this._wardGroupMenu.setVisibility(View.VISIBLE);
            this._layoutTxt.setVisibility(View.GONE);
            this._alarmIconView.setVisibility(View.GONE);

            LinearLayout.LayoutParams layouttxtlp = (LinearLayout.LayoutParams)this._layoutTxt.getLayoutParams();
            LinearLayout.LayoutParams alarmlp = (LinearLayout.LayoutParams)this._alarmIconView.getLayoutParams();
            LinearLayout.LayoutParams wardgrouplp = (LinearLayout.LayoutParams)this._wardGroupMenu.getLayoutParams();
            layouttxtlp.weight = 0.00f;
            alarmlp.weight = 0.00f;
            wardgrouplp.weight = 0.60f;
            this._layoutTxt.setLayoutParams(layouttxtlp);
            this._alarmIconView.setLayoutParams(alarmlp);
            this._wardGroupMenu.setLayoutParams(wardgrouplp);
        }
        // A relayout is requested so that the changed weights take effect.
        _layoutMain.requestLayout();  
    }
 

    /**
     * Shows only the given button among those listed and hides the rest, and passing null hides
     * all of them. Cancel is not in this set.
     */
    public void showRightButton(Button buttonToShow) {
        // 將所有右側按鈕元素放入陣列中
        Button[] allRightButtons = {
            _btnAdmit, _btnDischarge, _btnShift, _btnReplace, _btnRetrieve,
            _btnAdmitConfirm, _btnDischargeConfirm, _btnShiftConfirm, _btnReplaceConfirm, _btnEditPatient, _btnRelieveNS
        };

        // 遍歷陣列，設置可視性
        for (Button btn : allRightButtons) {
            if (btn == buttonToShow) {
                btn.setVisibility(View.VISIBLE); // 僅顯示指定按鈕
            } else {
                btn.setVisibility(View.GONE); // 隱藏其他按鈕
            }
        }
    }
    /**
     * Shows Cancel only when Cancel is passed, and any other argument hides it.
     */
    public void showLeftButton(Button buttonToShow) {
        Button[] allLeftButtons = {
            _btnCancel
        };

        // 遍歷陣列，設置可視性
        for (Button btn : allLeftButtons) {
            if (btn == buttonToShow) {
                btn.setVisibility(View.VISIBLE); // 僅顯示指定按鈕
                
            } else {
                btn.setVisibility(View.GONE); // 隱藏其他按鈕
            }
        }
    }
    /**
     * Returns ori as given, so every message shows its English fallback text.
     */
    private String getTranslated(String nmemonic, String ori) {
        return ori;
    }
    
    /**
     * Adds one icon to the alarm view for each recognised detect code, with the level, image and
     * tip shown below. Unknown codes are skipped.
     */
    private void renderDetect() {
        if (this._lstDetectEvent == null)  return ;
        
        Map<String,String> vArrhy = new HashMap<String,String>(); 
        String IconPath = "img/alarm0"; 
        for (var i : this._lstDetectEvent)
        {
            if (Objects.equals(i, "11101")) {
            this._alarmIconView.AddIcon(1,loadImage(IconPath + "/HR.png"),getTranslated("TIP_HR_LIMIT","HR Limit"));
            }
            else if (Objects.equals(i, "11102")) {
                this._alarmIconView.AddIcon(1,loadImage(IconPath + "/RR.png"),getTranslated("TIP_RR_LIMIT","RR Limit"));
            }
            else if (Objects.equals(i, "11104")) {
                this._alarmIconView.AddIcon(1,loadImage(IconPath + "/TP.png"),getTranslated("TIP_TP_LIMIT","Temperature Limit"));
            }
            else if (Objects.equals(i, "12204")) {
                this._alarmIconView.AddIcon(1,loadImage(IconPath + "/AF.png"),"Atrial Fibrillation");
            }
            else if (Objects.equals(i, "32302") || Objects.equals( i,  "32303")) {
                // These two codes are collected first and handled after the loop, so together they
                // give one combined icon instead of two.
                if (!vArrhy.containsKey(i)) vArrhy.put(i,i);
            }
            else if (Objects.equals( i,  "32105")) {
                this._alarmIconView.AddIcon(3, loadImage(IconPath + "/Asystole.png"), "Asystole");
            }
            else if (Objects.equals( i,  "34000")) {
                this._alarmIconView.AddIcon(3,loadImage(IconPath + "/NurseCall_S.png"),getTranslated("TIP_NURSECALL","Nurse Call"));
            }
            else if (Objects.equals( i,  "31000")) {
                this._alarmIconView.AddIcon(3,loadImage(IconPath + "/NoBat.png"),getTranslated("TIP_NOBAT","No Battery"));
            }
            else if (Objects.equals( i,  "43000")) {
                this._alarmIconView.AddIcon(4, loadImage(IconPath + "/NoSignal.png"), getTranslated("TIP_DISCONN", "Disconnect"));
            }
            else if (Objects.equals( i,  "42000")) {
                this._alarmIconView.AddIcon(4, loadImage(IconPath + "/LeadOff_S.png"), getTranslated("TIP_LEADOFF", "Lead Off"));
            }
            else if (Objects.equals(i, "44000")) {
                this._alarmIconView.AddIcon(4, loadImage(IconPath + "/NoBatFilled.png"), getTranslated("TIP_NOBAT", "No Battery"));
            }
        }
       
        // Both collected codes give the combined icon, and either one alone gives its own icon.
        if (!vArrhy.isEmpty()) {
            
            final String codeVT = "32302" ;
            final String codeVF = "32303" ;
            if (vArrhy.containsKey(codeVT) && vArrhy.containsKey(codeVF)) {
                this._alarmIconView.AddIcon(3, loadImage(IconPath + "/VTVF.png"), "Ventricular Tachycardia/ Ventricular Fibrillation");
            }
            else if (vArrhy.containsKey(codeVT)) {
                this._alarmIconView.AddIcon(3, loadImage(IconPath + "/VT.png"), "Ventricular Tachycardia");
            }
            else if (vArrhy.containsKey(codeVF)) {
                this._alarmIconView.AddIcon(3, loadImage(IconPath + "/VF.png"), "Ventricular Fibrillation");
            }
        }
    }


   /**
    * Stores the caller's list without copying it. It is read only when onCreate calls
    * renderDetect.
    */
   public void setDetectList(List<String> events) {
       this._lstDetectEvent = events ;
   }
    
    /**
     * 配置 Dialog 視窗的大小和位置
     */
    private void configureWindow() {
        // Applies the size, the gravity and any explicit position to the window. The width is
        // capped at 85% of the screen, while the height is not capped.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            
            // Get screen dimensions to ensure the dialog fits
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            
            // Calculate the maximum dialog dimensions (85% of screen)
            int maxWidth = (int)(displayMetrics.widthPixels * 0.85);
            
            // Ensure dialog doesn't exceed screen bounds
            int adjustedWidth = Math.min(dialogWidth, maxWidth);
            
            // Example: a 1280-pixel screen caps at 1088, so a dialogWidth of 1200 becomes 1088,
            // while 800 stays 800.
            params.width = adjustedWidth;
            params.height = dialogHeight;
            params.gravity = gravity;
            
            // If explicit position is provided, use it
            if (positionX != -1 && positionY != -1) {
                params.x = positionX;
                params.y = positionY;
            }
            
            window.setAttributes(params);
        }
    }
    /**
     * 根據 dialog 的大小動態調整文字框的文字大小
     */
    private void updateTextSizes() {
        // Text size is 5% of dialogHeight, clamped to 20..60sp. Example: 700 gives 35, 30 gives
        // 1.5 raised to 20, and 1400 gives 70 cut to 60.
        if (_txtPatient != null && _txtName != null) {
            // Calculate text size based on dialog height
            // Minimum text size is 20sp, maximum is 60sp
            float textSize = Math.max(20f, Math.min(60f, dialogHeight * 0.05f));
            
            _txtPatient.setTextSize(textSize);
            _txtName.setTextSize(textSize);
            
           Log.d(TAG, "Updated text sizes to: " + textSize + "sp (dialog height: " + dialogHeight + ")");
        }
    }
    /**
     * Shows a separate alert over this dialog and returns at once, so callers go on without
     * waiting for OK. The title is omitted when it is null or empty.
     */
    private void ShowMessageBox(String message, String title, boolean isError) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());	    
	    
	    builder.setMessage(message);
	    if (title != null && !title.isEmpty())
	    builder.setTitle(title);
	    // Add the buttons
	    builder.setPositiveButton("OK",(dialog, id) -> {
	    	dialog.dismiss();	    	
	    });
	    
	    AlertDialog dialog = builder.create();
      dialog.show();
    }

    /**
     * Recycles the bitmaps behind every drawable that loadDrawable loaded and empties the map. The
     * button icons share these bitmaps, and a recycled bitmap cannot be drawn again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Clean up loaded drawables
        for (Map.Entry<String, Drawable> entry : _loadedDrawables.entrySet()) {
            Drawable drawable = entry.getValue();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        _loadedDrawables.clear();
    }
}
