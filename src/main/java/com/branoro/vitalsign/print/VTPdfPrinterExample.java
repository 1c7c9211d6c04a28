package com.branoro.vitalsign.print;

import android.content.Context;
import android.os.Environment;

import com.branoro.vitalsign.data.AttrVal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Example usage của VTPdfPrinter
 *
 * Ví dụ cách sử dụng VTPdfPrinter để tạo PDF report từ ECG data
 */
public class VTPdfPrinterExample {

    /**
     * Ví dụ 1: In một lead ECG cơ bản (không có attributes)
     */
    public static boolean printSingleLeadExample(Context context, short[] ecgData) {
        // 1. Tạo printer instance
        VTPdfPrinter printer = new VTPdfPrinter();

        // 2. Set legend (patient info)
        VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend();
        legend.leftHead = "Patient Name: John Doe";
        legend.rightHead = "ID: 12345";
        legend.leftFoot = "Hospital: VitalGuard Medical Center";
        legend.rightFoot = "Date: 2025-11-30";
        // setLegend takes one legend for the report. The later examples use setLegends with one
        // legend per page.
        printer.setLegend(legend);

        // 3. Add ECG strip notes (optional)
        VTPdfPrinter.PrintItemNote note1 = new VTPdfPrinter.PrintItemNote("Strip 1", "Normal sinus rhythm");
        VTPdfPrinter.PrintItemNote note2 = new VTPdfPrinter.PrintItemNote("Strip 2", "");
        printer.addItemNote(note1);
        printer.addItemNote(note2);

        // 4. Set PDF config
        printer.setLeadConfig(1, true, 1, 0);

        // 5. Print to PDF
        File outputDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir can return null when shared storage is unavailable. A null parent
        // makes new File yield just the bare file name as a relative path.
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }
        String outputPath = new File(outputDir, "ECG_Report_SingleLead.pdf").getAbsolutePath();

        // Calculate ADC per mV (example values)
        float hwGain = 133.0f;
        float swGain = 1000.0f / hwGain;
        // hwGain cancels out: 4096 * (1000 / 133) / 2350 * 133 = 4096000 / 2350, about 1743.0 per
        // mV, whatever hwGain is.
        float adcPerMV = (4096.0f * swGain / 2350.0f) * hwGain;

        // Print data sampled at 240Hz
        boolean success = printer.printOne(ecgData, 240.0f, 4096, outputPath, adcPerMV);

        return success;
    }

    /**
     * Ví dụ 2: In một lead với attributes
     */
    public static boolean printSingleLeadWithAttributesExample(Context context, short[] ecgData, byte[] attrData) {
        // 1. Tạo printer
        VTPdfPrinter printer = new VTPdfPrinter();

        // 2. Set legends cho 3 pages
        List<VTPdfPrinter.PrintLegend> legends = new ArrayList<>();
        // Three legends are built, numbered "Page 1" to "Page 3" in rightHead.
        for (int i = 0; i < 3; i++) {
            VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend();
            legend.leftHead = "Patient: Jane Smith";
            legend.rightHead = "Page " + (i + 1);
            legend.leftFoot = "Ward: ICU-3";
            legend.rightFoot = "Time: 14:30:00";
            legends.add(legend);
        }
        printer.setLegends(legends);

        // 3. Add notes cho 8 strips
        for (int i = 0; i < 8; i++) {
            // Eight notes, one per strip. Only the first carries text.
            VTPdfPrinter.PrintItemNote note = new VTPdfPrinter.PrintItemNote(
                    "Strip " + (i + 1),
                    i == 0 ? "Baseline" : ""  // First strip has note
            );
            printer.addItemNote(note);
        }

        // 4. Set config
        printer.setLeadConfig(1, true, 1, 0);

        // 5. Print
        File outputDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
        String outputPath = new File(outputDir, "ECG_Report_WithAttributes.pdf").getAbsolutePath();

        float hwGain = 133.0f;
        float swGain = 1000.0f / hwGain;
        float adcPerMV = (4096.0f * swGain / 2350.0f) * hwGain;

        // This overload takes the attribute bytes right after the samples and a second integer
        // before the path, unlike the sample-only call.
        boolean success = printer.printOne(
                ecgData,           // ECG samples
                attrData,          // Attributes
                240.0f,            // Frequency
                4096,
                64,
                outputPath,
                adcPerMV
        );

        return success;
    }

    /**
     * Ví dụ 3: In nhiều strips cùng lúc
     */
    public static boolean printMultipleStripsExample(Context context, List<List<AttrVal>> stripsData) {
        // 1. Tạo printer
        VTPdfPrinter printer = new VTPdfPrinter();

        // 2. Set legends
        List<VTPdfPrinter.PrintLegend> legends = new ArrayList<>();
        // One legend and, below, one note are made per entry of stripsData, so both lists match
        // the strip count.
        for (int i = 0; i < stripsData.size(); i++) {
            VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend();
            legend.leftHead = "Patient " + (i + 1);
            // Bed letters count up from 'A' with the strip index.
            legend.rightHead = "Bed " + (char)('A' + i);
            legends.add(legend);
        }
        printer.setLegends(legends);

        // 3. Add notes
        List<VTPdfPrinter.PrintItemNote> notes = new ArrayList<>();
        for (int i = 0; i < stripsData.size(); i++) {
            VTPdfPrinter.PrintItemNote note = new VTPdfPrinter.PrintItemNote("Recording " + (i + 1), "");
            notes.add(note);
        }
        printer.setItemNotes(notes);

        // 4. Print group
        File outputDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
        String outputPath = new File(outputDir, "ECG_Report_MultipleStrips.pdf").getAbsolutePath();

        // The second argument is null, and unlike printOne no adcPerMV value is passed.
        boolean success = printer.printGroup(stripsData, null, 240.0f, 4096, outputPath);

        return success;
    }

    /**
     * Ví dụ 4: Tạo test data (for testing)
     */
    public static short[] generateSampleECGData(int durationSeconds, float sampleRate) {
        // The count truncates toward zero. 64 s at 240 Hz gives 15360 samples.
        int sampleCount = (int)(durationSeconds * sampleRate);
        short[] ecgData = new short[sampleCount];

        // Generate simple sinusoidal ECG-like waveform
        int adcCenter = 2048;  // 12-bit ADC center
        // Base wave plus spike stays within 2048 ± 600, that is 1448 to 2648. The 0 to 4095 clamp
        // below therefore only bites if these constants change.
        int amplitude = 200;    // Signal amplitude

        for (int i = 0; i < sampleCount; i++) {
            double t = i / sampleRate;  // Time in seconds
            double heartRate = 75.0;     // 75 bpm
            // 75 bpm is 1.25 Hz, so each beat lasts 0.8 s.
            double freq = heartRate / 60.0;  // Hz

            // Base sine wave
            double value = adcCenter + amplitude * Math.sin(2 * Math.PI * freq * t);

            // Add QRS complex every heartbeat
            double beatPhase = (t * freq) % 1.0;
            // The spike fills the first tenth of each beat, 0.08 s at 75 bpm. It is one full sine
            // cycle at twice the base amplitude.
            if (beatPhase < 0.1) {
                value += amplitude * 2 * Math.sin(2 * Math.PI * beatPhase / 0.1);
            }

            // Clamp to ADC range
            ecgData[i] = (short)Math.max(0, Math.min(4095, value));
        }

        return ecgData;
    }

    /**
     * Ví dụ 5: Convert VTDraw data thành VTPdfPrinter strip format
     */
    public static List<AttrVal> convertDrawDataToStripData(ArrayList<AttrVal> drawBuffer, int startIndex, int length) {
        List<AttrVal> stripData = new ArrayList<>();

        // Copying stops at the end of the buffer, so a length that runs past it yields a shorter
        // list. A negative startIndex makes get throw. The list shares the AttrVal objects with
        // drawBuffer.
        for (int i = 0; i < length && (startIndex + i) < drawBuffer.size(); i++) {
            stripData.add(drawBuffer.get(startIndex + i));
        }

        return stripData;
    }

    /**
     * Ví dụ 6: Complete workflow - từ VTDraw đến PDF
     */
    public static boolean completeWorkflowExample(Context context) {
        // Simulate VTDraw buffer data
        short[] ecgData = generateSampleECGData(64, 240.0f);

        // Create printer
        VTPdfPrinter printer = new VTPdfPrinter();

        // Set legend (patient info)
        VTPdfPrinter.PrintLegend legend = new VTPdfPrinter.PrintLegend(
                "Patient: John Doe (M, 45y)",
                "ID: VG-2025-001234",
                "Ward: Cardiology - Room 305",
                "Recorded: 2025-11-30 14:35:22"
        );
        printer.setLegend(legend);

        // Add strip notes
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("Baseline", "Before medication"));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+5min", ""));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+10min", ""));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+15min", "After medication"));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+20min", ""));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+25min", ""));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+30min", ""));
        printer.addItemNote(new VTPdfPrinter.PrintItemNote("T+35min", "Stable"));

        // Config
        printer.setLeadConfig(1, true, 1, 0);

        // Output
        File outputDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }
        String outputPath = new File(outputDir, "ECG_Complete_Report.pdf").getAbsolutePath();

        // Calibration
        float hwGain = 133.0f;
        float swGain = 1000.0f / hwGain;
        // Same calibration as the first example, about 1743.0 per mV.
        float adcPerMV = (4096.0f * swGain / 2350.0f) * hwGain;

        // Generate PDF
        boolean success = printer.printOne(ecgData, 240.0f, 4096, outputPath, adcPerMV);

        if (success) {
            // On Android, System.out is routed to logcat under the System.out tag.
            System.out.println("ECG Report generated: " + outputPath);
        }

        return success;
    }
}
