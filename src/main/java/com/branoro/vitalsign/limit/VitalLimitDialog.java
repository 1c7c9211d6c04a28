/*
 * Shows a dialog in which the user edits the upper and lower alarm limits of one vital sign,
 * adding a value editor, a limit-type selector or an auto-limit selector depending on the type id.
 * newInstance stores the ids in arguments, and onCreate reads them and builds the sub-views.
 * onCreateView then places those views, wires the buttons and loads the values stored by the
 * public setters, so those setters must run before the view exists. The increase and decrease
 * buttons drive whichever editor last reported itself through onControlUsed, and OK hands a
 * LimitAdjInfo to the registered handler.
 */
package com.branoro.vitalsign.limit;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.data.AdjustableRange;
import com.branoro.vitalsign.data.LimitAdjInfo;
import com.branoro.vitalsign.data.VitalType;
import com.branoro.vitalsign.sys.SysParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * DialogFragment for adjusting vital sign limits
 */
public class VitalLimitDialog extends DialogFragment implements IControlUsage {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String TAG = "VitalLimitDialog";
    private static final String ARG_TYPE = "type";
    private static final String ARG_PANEL_ID = "panel_id";
    private static final String ARG_POS_ID = "pos_id";
    private static final String ARG_ALARM_MODE = "alarm_mode";

    // Alarm mode options
    public static class AlarmOption {
        public static final int SWITCH_ON = 1;
        public static final int SWITCH_OFF = 2;
        public static final int DISABLE = 0;
    }

    // UI Components
    private View rootView;
    /**
     * Sub-views are created in initializeForType only when the type needs them, so each may stay
     * null and is null-checked wherever it is used.
     */
    private LimitEditor limitEditor = null;
    private ValueEditor valueEditor = null;
    private AutoLimitSelector autoLmtSelector = null;
    private LimitTypeSelector limitTypeSelector = null;

    // Buttons
    private ImageButton btnInc, btnDec;
    /**
     * The switch buttons come in on/off pairs for the R and B alarms; which button of a pair is
     * visible encodes that alarm's state, and handleOkClick reads it back.
     */
    private ImageButton btnOk, btnCancel;
    private Button btnSwOffB,btnSwOnB,btnSwOnR,btnSwOffR;

    // Callbacks
    private LimitEventHandler limitUpdatedHandler = null;

    // Data members
    private int limitUp = 120;
    /**
     * Integer limits used when useDecimal is false; the def pair is what the editor falls back to
     * when the auto-limit mode is switched off.
     */
    private int limitLo = 60;
    private int defLimitUp = 120;
    private int defLimitLo = 60;

    /**
     * Float counterparts of the limits, used instead of the integer ones when useDecimal is true,
     * as for the temperature types.
     */
    private float limitUpF = 38.0f;
    private float limitLoF = 35.0f;
    private float defLimitUpF = 38.0f;
    private float defLimitLoF = 35.0f;

    /**
     * Value shown in the value editor and its bounds, in integer and float form; loadInitialValues
     * picks the form by useDecimal.
     */
    private int editVal = 10;
    private float editValF = 35.0f;

    private int editMax = 10;
    private int editMin = 0;
    private float editMaxF = 40.0f;
    private float editMinF = 35.0f;

    /**
     * initializeForType resets all four flags in onCreate, so a setter that changes one of them
     * before onCreate is overridden by the per-type choice.
     */
    private boolean useDecimal = false;
    private boolean useValEditor = false;
    private boolean useTypeSelector = false;
    private boolean useAutoLimitSelector = false;

    private Class<?> vitalType = null;
    private int typeId = -1;  // Type identifier
    private int panelId = -1;
    private int posId = -1;  // Position ID for type selector
    /**
     * alarmMode is passed in by the caller and may be rewritten by the auto-limit handlers or by
     * handleOkClick. alarmOpt packs both switch states into one code: 4 both on, 2 only B on, 3
     * only R on, 1 both off.
     */
    private int alarmMode = 0;
    private int alarmOpt = 0;

    /**
     * State of the R and B alarm switches; only the B state greys out the editors through
     * setEnable.
     */
    private boolean isEnableR = true;
    private boolean isEnableB = true;

    /**
     * Clamping bounds for setDefaultLimit and the limit editor. The two maps keep the first entry
     * registered per type id.
     */
    private AdjustableRange adjRange = new AdjustableRange();
    private Map<Integer, AdjustableRange> mapAdjRanges = new HashMap<>();
    private Map<Integer, LimitAdjSet> mapLimitAdjSet = new HashMap<>();

    private ILimitAdjustable adjustor = null;

    private int ctrlUsage = 0;  // 0: limit editor, 1: value editor

    /**
     * Read in initializeForType, so it has an effect only if setSysParameter runs before onCreate.
     */
    SysParameter mSysParam = null;

    /**
     * Limit adjustment settings
     */
    public static class LimitAdjSet {
        /**
         * Plain holder of one type's limits and edit bounds; the no-argument constructor fills the
         * same defaults as the dialog's float fields.
         */
        public float limitUp;
        public float limitLo;
        public float editValue;
        public float editMax;
        public float editMin;

        public LimitAdjSet() {
            limitUp = 38.0f;
            limitLo = 35.0f;
            editValue = 10.0f;
            editMax = 10.0f;
            editMin = 0.0f;
        }

        public LimitAdjSet(float lUp, float lLo, float eVal, float eMax, float eMin) {
            limitUp = lUp;
            limitLo = lLo;
            editValue = eVal;
            editMax = eMax;
            editMin = eMin;
        }
    }

    // Constructor
    public VitalLimitDialog() {
        // The framework needs this public no-argument constructor to recreate the fragment;
        // parameters travel through the arguments Bundle instead.
        Log.v(TAG,"constuctor ");
    }

    /**
     * Factory method to create dialog instance
     */
    public static VitalLimitDialog newInstance(int type, int panelId, int posId, int alarmMode) {
        // Values go into the arguments Bundle rather than fields because the framework keeps the
        // arguments when it recreates the fragment.
        VitalLimitDialog fragment = new VitalLimitDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_PANEL_ID, panelId);
        args.putInt(ARG_POS_ID, posId);
        args.putInt(ARG_ALARM_MODE, alarmMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Convenience form that passes an alarm mode of 0.
     */
    public static VitalLimitDialog newInstance(int type, int panelId, int posId) {
        return newInstance(type, panelId, posId, 0);
    }

    /**
     * Missing arguments fall back to -1 for the ids and 0 for the alarm mode. alarmOpt always
     * starts at 4, meaning both switches on, before the type-specific components are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            typeId = getArguments().getInt(ARG_TYPE, -1);
            panelId = getArguments().getInt(ARG_PANEL_ID, -1);
            posId = getArguments().getInt(ARG_POS_ID, -1);
            alarmMode = getArguments().getInt(ARG_ALARM_MODE, 0);
        }
        alarmOpt = 4;

        initializeForType();
    }

    /**
     * The title feature must be requested before the dialog's content is set, which is why it is
     * done here rather than in onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Remove the default title bar
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_vital_limit, container, false);

        initializeViews();
        setupButtons();
        loadInitialValues();

        return rootView;
    }

    /**
     * Sizing happens in onStart because only then does the dialog's window hold its final layout
     * parameters.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();

            // Set transparent background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Calculate width as percentage of screen width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Example: on a screen 1280 pixels wide the dialog becomes (int)(1280 × 0.95) = 1216
            // pixels wide, with its height following the content.
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            // Set width to 95% of screen width, height to wrap content
            int dialogWidth = (int) (screenWidth * 0.95);
            int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Must be called before the dialog is shown, because onCreate reads this object when deciding
     * whether the HR auto-limit selector appears.
     */
    public void setSysParameter(SysParameter s){

        mSysParam = s;
    }

    /**
     * Initialize dialog based on vital type
     */
    private void initializeForType() {
        // The colour name is handed to the editors so each vital sign gets its own colour; any
        // type id not in the switch keeps green and only the limit editor.
        String bkColor = "green";

        // Reset defaults
        useDecimal = false;
        useValEditor = false;
        useTypeSelector = false;
        useAutoLimitSelector = false;

        // Configure based on type identifier
        switch (typeId) {
            // HR shows the auto-limit selector only when a system parameter is present and its
            // alarm-mode register is non-negative; without setSysParameter the register stays -1
            // and the selector is left out.
            case VitalType.HR:
                bkColor = "green";
                int alarmModeRegister = -1;
                if(mSysParam!=null)
                    alarmModeRegister =  mSysParam.SignalProcess.AlarmMode.theRegister;
                useAutoLimitSelector = alarmModeRegister >= 0;
                break;

            case VitalType.RR:
                bkColor = "white";
                useValEditor = true;
                break;

            case VitalType.SurfTp:
                bkColor = "yellow";
                useDecimal = true;
                useValEditor = true;
                break;

            case VitalType.EarTp:
                bkColor = "yellow";
                useDecimal = true;
                useValEditor = true;
                break;

            case VitalType.BPSys:
                bkColor = "red";
                useTypeSelector = true;
                break;

            case VitalType.BPDia:
                bkColor = "red";
                useTypeSelector = true;
                break;

            case VitalType.SpO2:
                bkColor = "cyan";
                useTypeSelector = true;
                break;

            case VitalType.Glucose:
                bkColor = "orange";
                useTypeSelector = true;
                break;
        }

        // Create components
        if (getContext() != null) {
            // The limit editor is always created when a context exists. The other components are
            // added only when their flag was set above.
            limitEditor = new LimitEditor(getContext(), bkColor);
            limitEditor.setAlarmOption(alarmOpt);

            if (useValEditor) {
                valueEditor = new ValueEditor(getContext(), bkColor);
                valueEditor.setAlarmOption(alarmOpt);
            }

            if (useTypeSelector) {
                limitTypeSelector = new LimitTypeSelector(getContext(), typeId);
                limitTypeSelector.setLimitTypeSelEvent(this::handleLimitTypeSelected);
                limitTypeSelector.setAlarmOption(alarmOpt);
            }

            // The selector and the limit editor call back into the two auto-limit handlers, so a
            // mode change made in either view is mirrored to the other.
            if (useAutoLimitSelector) {
                autoLmtSelector = new AutoLimitSelector(getContext(), alarmMode);
                autoLmtSelector.setOnAutoLmtModeSelect(this::handleAutoLimitModeSelEvent);
                autoLmtSelector.setAlarmOption(alarmOpt);

                limitEditor.setAutoLimitMode(alarmMode);
                limitEditor.setOnAutoLmtModeChanged(this::handleAutoLimitModeChanged);
            }
        }
    }

    /**
     * Initialize view components
     */
    private void initializeViews() {
        // Get buttons
        btnInc = rootView.findViewById(R.id.btn_inc);
        // These lookups must come before configureAlarmButtons and setEnable, which assume the
        // buttons exist.
        btnDec = rootView.findViewById(R.id.btn_dec);
        btnOk = rootView.findViewById(R.id.btn_ok);
        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnSwOffB = rootView.findViewById(R.id.btn_sw_off_b);
        btnSwOnB = rootView.findViewById(R.id.btn_sw_on_b);

        btnSwOnR = rootView.findViewById(R.id.btn_sw_on_r);
        btnSwOffR = rootView.findViewById(R.id.btn_sw_off_r);

        // Add auto limit selector if needed
        LinearLayout modeSelectorContainer = rootView.findViewById(R.id.mode_selector_container);
        // When there is no auto-limit selector its container is set to GONE, so it takes no space.
        if (useAutoLimitSelector && autoLmtSelector != null) {
            modeSelectorContainer.addView(autoLmtSelector);
            // Set width to match parent and height to fill container
            LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            autoLmtSelector.setLayoutParams(selectorParams);
        } else {
            modeSelectorContainer.setVisibility(View.GONE);
        }

        // Get editor container
        LinearLayout editorContainer = rootView.findViewById(R.id.editor_container);

        // Add components to layout
        // Layout: [ValueEditor] [TypeSelector] [LimitEditor]
        //         weight 0.3    weight 0.3     weight 1.0

        // Add value editor if needed
        if (useValEditor && valueEditor != null) {
            // A width of 0 with a weight makes LinearLayout share the width: value editor and type
            // selector each get 0.3 parts, the limit editor 1.0.
            LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
                    0, // width (will be determined by weight)
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.3f
            );
            valueEditor.setLayoutParams(valParams);

            editorContainer.addView(valueEditor);
        }

        // Add type selector if needed
        if (useTypeSelector && limitTypeSelector != null) {
            LinearLayout.LayoutParams selParams = new LinearLayout.LayoutParams(
                    0, // width (will be determined by weight)
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.3f
            );
            limitTypeSelector.setLayoutParams(selParams);

            editorContainer.addView(limitTypeSelector);
        }

        // Add limit editor
        if (limitEditor != null) {
            LinearLayout.LayoutParams limitParams = new LinearLayout.LayoutParams(
                    0, // width (will be determined by weight)
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f
            );
            limitEditor.setLayoutParams(limitParams);
            editorContainer.addView(limitEditor);
        }

        // Set background color based on alarm state
        int bkColor;
        // isEnableB is still its initial true here, so the dark background is normally applied
        // before configureAlarmButtons sets the colour again.
        if (isEnableB) {
            bkColor = Color.rgb(30, 30, 30);
        } else {
            bkColor = Color.rgb(81, 81, 81);
        }
        rootView.setBackgroundColor(bkColor);

        // Configure alarm buttons based on alarmOpt
        configureAlarmButtons();
    }

    /**
     * Configure alarm enable/disable buttons
     */
    private void configureAlarmButtons() {
        // A negative code only disables the buttons and matches none of the branches below, so
        // both enable flags keep their current values.
        if (alarmOpt < 0) {
            btnSwOnR.setEnabled(false);
            btnSwOffR.setEnabled(false);
            btnSwOnB.setEnabled(false);
            btnSwOffB.setEnabled(false);
        }

        // Codes 3 and 4 mean R is on, and 1 and 2 mean R is off. Code 0 matches neither branch and
        // leaves isEnableR unchanged.
        if (alarmOpt == 3 || alarmOpt == 4) {
            btnSwOnR.setVisibility(View.VISIBLE);
            btnSwOffR.setVisibility(View.GONE);
            isEnableR = true;
        } else if (alarmOpt == 1 || alarmOpt == 2) {
            btnSwOnR.setVisibility(View.GONE);
            btnSwOffR.setVisibility(View.VISIBLE);
            isEnableR = false;
        }

        // Codes 2 and 4 mean B is on, and 1 and 3 mean B is off. Only B switches the editors and
        // their colour through setEnable.
        if (alarmOpt == 2 || alarmOpt == 4) {
            btnSwOnB.setVisibility(View.VISIBLE);
            btnSwOffB.setVisibility(View.GONE);
            isEnableB = true;
            setEnable(isEnableB,Color.rgb(30, 30, 30));
        } else if (alarmOpt == 1 || alarmOpt == 3) {
            btnSwOnB.setVisibility(View.GONE);
            btnSwOffB.setVisibility(View.VISIBLE);
            isEnableB = false;
            setEnable(isEnableB,Color.rgb(81, 81, 81));
        }

       {
            // This block runs whatever alarmOpt is, so all four switch buttons end up hidden. The
            // branches above therefore only set isEnableR and isEnableB and apply setEnable.
            btnSwOffB.setVisibility(View.GONE);
            btnSwOnB.setVisibility(View.GONE);

            btnSwOnR.setVisibility(View.GONE);
            btnSwOffR.setVisibility(View.GONE);
      }

    }

    /**
     * Load initial values into editors
     */
    private void loadInitialValues() {
        // Registering the dialog as the control-usage receiver lets onControlUsed learn which
        // editor the increase and decrease buttons should drive.
        if (limitEditor != null) {
            limitEditor.setCtrlUsageReceiver(this);

            // In integer mode the float bounds of adjRange are cast to int, which drops any
            // fraction, so a bound of 37.5 becomes 37.
            if (useDecimal) {
                Log.v(TAG,String.format("loadInitialValues useDecimal:%b,limitUpF:%f,limitLoF:%f",useDecimal,limitUpF,limitLoF));
                limitEditor.setLimitValueF(limitUpF, limitLoF);
                limitEditor.setLimitBoundaryF(adjRange.upMax, adjRange.upMin,
                        adjRange.loMax, adjRange.loMin);
            } else {
                Log.v(TAG,String.format("loadInitialValues useDecimal:%b,limitUp:%d,limitLo:%d",useDecimal,limitUp,limitLo));
                limitEditor.setLimitValue(limitUp, limitLo);
                limitEditor.setLimitBoundary((int) adjRange.upMax, (int) adjRange.upMin,
                        (int) adjRange.loMax, (int) adjRange.loMin);
            }
        }

        // The value editor gets either the float or the integer value and bounds, chosen by the
        // same useDecimal flag as the limit editor.
        if (useValEditor && valueEditor != null) {
            valueEditor.setCtrlUsageReceiver(this);

            if (useDecimal) {
                valueEditor.setValueF(editValF);
                valueEditor.setBoundaryValueF(editMaxF, editMinF);
            } else {
                valueEditor.setValue(editVal);
                valueEditor.setBoundaryValue(editMax, editMin);
            }
        }

        // Setup peer observation
        if (limitEditor != null && valueEditor != null) {
            // The two editors are linked only when both exist, which needs useValEditor, so each
            // can react to the other.
            limitEditor.setPeerObserver(valueEditor);
            valueEditor.setPeerObserver(limitEditor);
        }
    }

    /**
     * Setup button click listeners
     */
    private void setupButtons() {
        // Cancel only dismisses, so nothing reaches the handler. OK and a type selection are the
        // only ways a result is reported.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkClick();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleIncClick();
            }
        });

        btnDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDecClick();
            }
        });

        btnSwOnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwBClick();
            }
        });
        btnSwOffB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwBClick();
            }
        });
        btnSwOnR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwRClick();
            }
        });
        btnSwOffR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwRClick();
            }
        });
    }

    /**
     * Handle increase button click
     */
    private void handleIncClick() {
        // ctrlUsage picks the target. An editor returns false when no digit is selected, and that
        // raises the toast; a ctrlUsage other than 0 or 1 makes the button do nothing.
        if (ctrlUsage == 0 && limitEditor != null) {
            if (!limitEditor.increase()) {
                Toast.makeText(getContext(), "NO Digits Selected", Toast.LENGTH_SHORT).show();
            }
        }

        if (ctrlUsage == 1 && valueEditor != null) {
            if (!valueEditor.increase()) {
                Toast.makeText(getContext(), "NO Digits Selected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handle decrease button click
     */
    private void handleDecClick() {
        // Mirrors handleIncClick, using decrease on the same editor chosen by ctrlUsage.
        if (ctrlUsage == 0 && limitEditor != null) {
            if (!limitEditor.decrease()) {
                Toast.makeText(getContext(), "NO Digits Selected", Toast.LENGTH_SHORT).show();
            }
        }

        if (ctrlUsage == 1 && valueEditor != null) {
            if (!valueEditor.decrease()) {
                Toast.makeText(getContext(), "NO Digits Selected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handle B alarm switch button click
     */

    private void handleSwBClick(){
        // Visibility of the pair is the state: a visible off button means B is off, so a click
        // turns it on and restores the active colour, and vice versa.
        if( btnSwOffB.getVisibility() == View.VISIBLE){
            btnSwOffB.setVisibility(View.GONE);
            btnSwOnB.setVisibility(View.VISIBLE);
            isEnableB = true;
            setEnable(isEnableB,Color.rgb(30,30,30));
        }
        else
        {
            btnSwOffB.setVisibility(View.VISIBLE);
            btnSwOnB.setVisibility(View.GONE);
            isEnableB = false;
            setEnable(isEnableB,Color.rgb(81,81,81));
        }

    }
    /**
     * Handle R alarm switch button click
     */
    private void handleSwRClick() {
        // Same toggle as for B, but the R state changes only the flag and the buttons, not the
        // editors.
        if( btnSwOffR.getVisibility() == View.VISIBLE){
            btnSwOffR.setVisibility(View.GONE);
            btnSwOnR.setVisibility(View.VISIBLE);
            isEnableR = true;
        }
        else
        {
            btnSwOffR.setVisibility(View.VISIBLE);
            btnSwOnR.setVisibility(View.GONE);
            isEnableR = false;
        }
    }

    /**
     * Handle OK button click
     */
    private void handleOkClick() {
        // -1 marks that the alarm-mode register and responses were not read.
        int alarm_on_off = -1,response0=-1,response1=-1;

        // Read only for type 0, the one type that uses them; nothing fills AlarmMode.modes.
        if( mSysParam != null && typeId == 0) {
            alarm_on_off = mSysParam.SignalProcess.AlarmMode.theRegister;
            // requireNonNull throws NullPointerException if either mode entry is null, so the OK
            // click fails instead of sending a result.
            response0 = Objects.requireNonNull(mSysParam.SignalProcess.AlarmMode.modes.get(0)).response;
            response1 = Objects.requireNonNull(mSysParam.SignalProcess.AlarmMode.modes.get(1)).response;
        }

        LimitAdjInfo adjInfo = new LimitAdjInfo();
        adjInfo.limit.type = typeId;
        adjInfo.appended = 0.0f;
        adjInfo.panelId = panelId;
        if (limitEditor != null) {
           // Both branches copy the same limits. For type 0 with a register that was read, the
           // alarm mode is first recoded: a value with remainder 1 modulo 1000 becomes response1 ×
           // 1000 + 1, and any other value becomes response0 × 1000. For example, mode 1 with
           // response1 = 2 gives 2001, and mode 0 with response0 = 3 gives 3000.
           if(alarm_on_off>=0 && typeId== 0) {
               if ((alarmMode%1000 == 1))
                   alarmMode = response1*1000 + 1;
               else
                   alarmMode = response0*1000;
               adjInfo.limit.lower = limitEditor.getLimitLow();
               adjInfo.limit.upper = limitEditor.getLimitUp();
               adjInfo.alarmMode = alarmMode;
           }else{
               adjInfo.limit.lower = limitEditor.getLimitLow();
               adjInfo.limit.upper = limitEditor.getLimitUp();
               adjInfo.alarmMode = alarmMode;
           }
            // Rebuilds the switch code from button visibility, using the same coding as
            // configureAlarmButtons. When every switch button is hidden, the final else gives 4.
            if( btnSwOnB.getVisibility() == View.VISIBLE && btnSwOnR.getVisibility() == View.VISIBLE){
                alarmOpt = 4;
            }
            else if( btnSwOnB.getVisibility() == View.VISIBLE){
                alarmOpt = 2;
            }
            else if( btnSwOnR.getVisibility() == View.VISIBLE){
                alarmOpt = 3;
            }
            else if( btnSwOffB.getVisibility() == View.VISIBLE && btnSwOffR.getVisibility() == View.VISIBLE){
                alarmOpt = 1;
            }
            else{
                alarmOpt = 4;
            }
        }

        // Both values stay -1 unless the value editor exists and reports an edit through
        // isEditTrigger.
        float calibT = -1.0f;
        int apneaTime = -1;

        if (useValEditor && valueEditor != null && valueEditor.isEditTrigger()) {
           // Temperature types send the edited value as a calibration value, and RR sends it cast
           // to int as an apnea time. The value is also copied into adjInfo.appended, which
           // otherwise stays 0.
           if(typeId == VitalType.SurfTp || typeId == VitalType.EarTp){
               calibT = valueEditor.getValue();
               adjInfo.appended = calibT;
           }

           if( typeId == VitalType.RR){
               apneaTime = (int)valueEditor.getValue();
               adjInfo.appended = apneaTime;
           }

        }

        Log.v("LimitAdj","to send");
        // Send result

        if (limitUpdatedHandler != null) {
            // With no handler set, the edits are discarded and the dialog still closes.
            limitUpdatedHandler.onLimitUpdated(adjInfo,calibT,apneaTime);
        }

        dismiss();
    }

    /**
     * Handle limit type selection
     */
    private void handleLimitTypeSelected(int selType) {
        // A type selection ends the dialog at once and reports panel, position and the new type,
        // without sending any limits.
        if (limitUpdatedHandler != null) {
            limitUpdatedHandler.onLimitTypeSelected(panelId, posId, selType);
        }
        dismiss();
    }

    /**
     * Handle auto limit mode selection event
     */
    private void handleAutoLimitModeSelEvent(int sel) {
        boolean isReset = false;
        int dir = 0;

        // The selector collapses alarmMode to 0 or 1, which drops any thousands part set earlier.
        int theRegister = alarmMode;

        // Limits are reset only on a real change. Turning the mode on from 0 restores the current
        // limits, and turning it off from any positive mode restores the defaults. For example,
        // mode 1001 with sel 0 gives 0, and the editor shows defLimitUp and defLimitLo.
        if (sel > 0) {
            if (theRegister == 0) {
                isReset = true;
                dir = 1;
            }

            theRegister = 1;
        } else {
            if (theRegister > 0) {
                isReset = true;
                dir = 0;
            }

            theRegister = 0;
        }
        alarmMode = theRegister;

        if (isReset && limitEditor != null) {
            if (dir == 0) {
                limitEditor.setLimitValue(defLimitUp, defLimitLo);
            } else {
                limitEditor.setLimitValue(limitUp, limitLo);
            }
        }

        // The editor receives the new mode and redraws its digits before both editors are
        // invalidated.
        if (limitEditor != null) {
            limitEditor.setAutoLimitMode(alarmMode);
            limitEditor.refreshDigits();
        }

        updateView();
    }


    /**
     * Called by the limit editor. Unlike the selector path, sel is stored as it is and no limits
     * are reset, only the selector and the editor are updated.
     */
    private void handleAutoLimitModeChanged(int sel) {
        // Update the auto limit mode
        alarmMode = sel;

        // Update auto limit selector display
        if (autoLmtSelector != null) {
            autoLmtSelector.setMode(sel);
        }

        // Update limit editor display according to new mode
        if (limitEditor != null) {
            limitEditor.setAutoLimitMode(sel);
        }

        // Refresh the view
        updateView();
    }

    /**
     * Set limit values
     */
    public void setLimit(int upper, int lower) {
        // Only stores the values; they reach the editor when loadInitialValues runs in
        // onCreateView.
        Log.v(TAG,String.format("setLimit,upper:%d,lower:%d,alarmMode:%d",upper,lower,alarmMode));
        this.limitUp = upper;
        this.limitLo = lower;
    }

    /**
     * Also switches to decimal mode, but onCreate resets useDecimal if it runs afterwards.
     */
    public void setLimitF(float upper, float lower) {
        this.limitUpF = upper;
        this.limitLoF = lower;
        this.useDecimal = true;
    }

    /**
     * Clamps into adjRange, so setAdjustableRange must come first. For example, with upMax 250, an
     * upper of 300 stores 250, and float bounds are cast to int.
     */
    public void setDefaultLimit(int upper, int lower) {
        if (upper > adjRange.upMax) {
            defLimitUp = (int)adjRange.upMax;
        } else if (upper < adjRange.upMin) {
            defLimitUp = (int)adjRange.upMin;
        } else {
            defLimitUp = upper;
        }

        if (lower > adjRange.loMax) {
            defLimitLo = (int)adjRange.loMax;
        } else if (lower < adjRange.loMin) {
            defLimitLo = (int)adjRange.loMin;
        } else {
            defLimitLo = lower;
        }
    }

    /**
     * Float form of setDefaultLimit with the same clamping, except that bounds keep their
     * fractions; it also turns on decimal mode.
     */
    public void setDefaultLimitF(float upper, float lower) {
        if (upper > adjRange.upMax) {
            defLimitUpF = adjRange.upMax;
        } else if (upper < adjRange.upMin) {
            defLimitUpF = adjRange.upMin;
        } else {
            defLimitUpF = upper;
        }

        if (lower > adjRange.loMax) {
            defLimitLoF = adjRange.loMax;
        } else if (lower < adjRange.loMin) {
            defLimitLoF = adjRange.loMin;
        } else {
            defLimitLoF = lower;
        }

        useDecimal = true;
    }

    /**
     * Replaces the range and sets decimal mode from isFloat; the overload passes false.
     */
    public void setAdjustableRange(AdjustableRange ar, boolean isFloat) {
        this.adjRange = ar;
        this.useDecimal = isFloat;
    }

    public void setAdjustableRange(AdjustableRange ar) {
        setAdjustableRange(ar, false);
    }

    /**
     * The first range registered for a type id is kept, and later calls for that id are ignored.
     */
    public void addAdjustableRange(int typeId, AdjustableRange ar) {
        if (!mapAdjRanges.containsKey(typeId)) {
            mapAdjRanges.put(typeId, ar);
        }
    }

    /**
     * Same first-registration-wins rule as addAdjustableRange.
     */
    public void addLimitAdjSet(int typeId, LimitAdjSet las) {
        if (!mapLimitAdjSet.containsKey(typeId)) {
            mapLimitAdjSet.put(typeId, las);
        }
    }

    /**
     * Only stores the class object.
     */
    public void setVitalType(Class<?> type) {
        this.vitalType = type;
    }

    /**
     * Set edit range
     */
    public void setEditRange(int max, int min) {
        // Integer bounds of the value editor, applied when the view is created in integer mode.
        this.editMax = max;
        this.editMin = min;
    }

    /**
     * Float bounds of the value editor, applied only in decimal mode.
     */
    public void setEditRangeF(float max, float min) {
        this.editMaxF = max;
        this.editMinF = min;
    }

    /**
     * Float value of the value editor, applied only in decimal mode.
     */
    public void setEditValueF(float val) {
        this.editValF = val;
    }

    /**
     * Set edit value
     */
    public void setEditValue(int val) {
        // Integer value of the value editor, applied only in integer mode.
        this.editVal = val;
    }

    /**
     * Set alarm mode
     */
    public void setAlarmMode(int mode) {
        // Overwritten in onCreate by the argument value when arguments are present, so it sticks
        // only if called after onCreate.
        this.alarmMode = mode;
    }

    /**
     * Get alarm mode
     */
    public int getAlarmMode() {
        // May differ from the value passed in, because the auto-limit handlers and OK rewrite
        // alarmMode.
        return this.alarmMode;
    }

    /**
     * Control value editor usage
     */
    public void useValueEditor(boolean use) {
        // initializeForType resets this flag in onCreate, so it has an effect only after onCreate
        // and before onCreateView.
        useValEditor = use;
    }

    /**
     * Set limit updated handler
     */
    public void setLimitUpdatedHandler(LimitEventHandler ha) {
        // Receives the OK result and type selections; without it both are dropped.
        limitUpdatedHandler = ha;
    }

    /**
     * Set enable state
     */
    private void setEnable(boolean isEnable, int backgroundColor) {

        // Greys out or restores every component that exists, then sets the matching tune
        // drawables.
        if (btnInc != null) btnInc.setEnabled(isEnable);
        if (btnDec != null) btnDec.setEnabled(isEnable);
        if (valueEditor != null) {
            valueEditor.setEnabled(isEnable);
            valueEditor.setBackgroundColor(backgroundColor);
            valueEditor.setIsEnable(isEnable);
        }
        if (limitEditor != null) {
            limitEditor.setEnabled(isEnable);
            limitEditor.setBackgroundColor(backgroundColor);
            limitEditor.setIsEnable(isEnable);
        }
        if (autoLmtSelector != null){
            autoLmtSelector.setEnabled(isEnable);
            autoLmtSelector.setBackgroundColor(backgroundColor);
            autoLmtSelector.setIsEnable(isEnable);
        }

        if (limitTypeSelector != null){
            limitTypeSelector.setBackgroundColor(backgroundColor);
            limitTypeSelector.setIsEnable(isEnable);
        }

        // Set background
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }

        // Set button drawables
        if (isEnable) {
            // btnInc is dereferenced right after this check, so calling setEnable before
            // initializeViews fails with an AssertionError.
            if( btnInc == null) throw new AssertionError();
            btnInc.setImageResource(R.drawable.tune_up);
            btnDec.setImageResource(R.drawable.tune_down);
        } else {
            if( btnInc == null) throw new AssertionError();
            btnInc.setImageResource(R.drawable.tune_up_gray);
            btnDec.setImageResource(R.drawable.tune_down_gray);
        }
    }

    /**
     * Update view after changes
     */
    private void updateView() {
        // Only redraws the editors; the stored values are not changed.
        if (valueEditor != null) valueEditor.invalidate();
        if (limitEditor != null) limitEditor.invalidate();
    }

    /**
     * IControlUsage implementation
     */
    @Override
    public void onControlUsed(int id) {
        // Editors report 0 for the limit editor and 1 for the value editor; this picks what the
        // increase and decrease buttons act on.
        ctrlUsage = id;
    }

}
