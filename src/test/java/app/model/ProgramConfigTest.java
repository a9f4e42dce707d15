/*
 * Loads program files through ConfigLoadTask into the ProgramConfig singleton and checks what it
 * holds afterwards. load writes a program and the sample config into private storage, starts the
 * task and polls, idling the main looper so work posted there can run. One test reads the sample
 * program and checks clerks, PLUs, printers, page layout, set menus and media formatting. The
 * other feeds a plu tag that is never closed and expects the PLU and printer lists to stay empty.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ProgramConfigTest {

    private static void load(byte[] program) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("AX.prg", Context.MODE_PRIVATE)) {
            out.write(program);
        }
        try (FileOutputStream out = context.openFileOutput("AX.cfg", Context.MODE_PRIVATE)) {
            out.write(Files.readAllBytes(Paths.get("stubs/data/AX.cfg")));
        }
        // The task starts from its constructor alone; nothing calls execute.
        new ConfigLoadTask(context, "AX.prg", "AX.cfg");
        // Completion is read from AX.prg disappearing. The wait is at most 100 × 50 ms = 5 s, and
        // it does not fail by itself if the file stays.
        for (int i = 0; i < 100 && context.getFileStreamPath("AX.prg").exists(); i++) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idle();
        }
    }

    @Test
    public void loadsSampleProgram() throws Exception {
        load(Files.readAllBytes(Paths.get("stubs/data/AX.prg")));
        ProgramConfig config = ProgramConfig.instance();

        assertEquals(2, config.getClerks().size());
        OrderLine anna = config.getClerks().get(0);
        assertEquals("Anna", anna.getName());
        assertEquals("1001", anna.getCode());
        assertTrue(anna.getSecurity().isMediaClose());
        assertFalse(config.getClerks().get(1).getSecurity().isMediaClose());

        Plu steak = config.findPlu("201");
        assertEquals("Steak", steak.getName());
        assertEquals(1, steak.getCondiments().size());
        assertNull(config.findPlu("999"));
        assertEquals("[Kitchen, Counter]", config.getPrinters().toString());
        assertEquals(3, config.getPageLayout().getPages().size());
        assertEquals("Menu", config.getPageLayout().getTabs().getOptions().get(0).getLabel());
        assertEquals(0xFFFF0000, config.getPageLayout().getPages().get(0).getEntries().get(1).getBackgroundColor()); // Cola: 5, red
        assertEquals("Main", config.getSetMenus().get(0).getChoice(1).getLabel());
        assertEquals("$18.50", config.getMedias().get(0).formatAmount(1850));
        // Loading also leaves an AX-3000.dat file in private storage.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("AX-3000.dat").exists());
    }

    @Test
    public void brokenTagLeavesConfigEmpty() throws Exception {
        // The plu element is never closed, so nothing from this program ends up in the config.
        load("<program system=\"AX\"><plu code=\"1\" name=\"x\"></program>".getBytes());
        ProgramConfig config = ProgramConfig.instance();
        assertTrue(config.getPlus().isEmpty());
        assertTrue(config.getPrinters().isEmpty());
    }
}
