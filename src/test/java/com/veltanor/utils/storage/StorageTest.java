/*
 * Exercises ShellExecutor and SdcardManager against a file tree rooted at the DEVICE_ROOT
 * environment variable. device() rebuilds that tree before each test with a partition table, a
 * vold.fstab and a mounts table. SdcardManager.detectVolumes() then fills the static volumes,
 * report and availablePaths fields, which the getters read. Those fields are static and shared, so
 * each test calls detectVolumes() again after changing files.
 */
package com.veltanor.utils.storage;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** ShellExecutor and SdcardManager on the device stand-in (stubs/device, DEVICE_ROOT). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Every device path below is prefixed with this root, so the tests depend on DEVICE_ROOT being
     * set.
     */
    static final String ROOT = System.getenv("DEVICE_ROOT");
    static final String SDCARD = ROOT + "/mnt/sdcard";
    static final String INTERNAL = ROOT + "/mnt/internal";
    /**
     * The first line is commented out with #. The internal entry has auto in its fourth field. The
     * sdcard entry lists two mount points joined by a colon and has 1 in that field.
     */
    static final String FSTAB = "#dev_mount old /mnt/old 1 /devices/platform/mmc\n"
            + "dev_mount internal " + INTERNAL + " auto /devices/platform/sdhci.0/mmc_host/mmc0\n"
            + "dev_mount sdcard " + SDCARD + ":/mnt/ext 1 /devices/platform/sdhci.1/mmc_host/mmc1\n";

    /**
     * Writes text at ROOT plus path, creating parent directories first.
     */
    static void device(String path, String text) throws IOException {
        File file = new File(ROOT + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Before
    public void device() throws IOException {
        // Reading the command's output until it ends makes the deletion finish before the files
        // below are written.
        Runtime.getRuntime().exec(new String[] {"rm", "-rf", ROOT}).getInputStream().readAllBytes();
        new File(SDCARD).mkdirs();
        // Partition 179 1 is mmcblk0p1, the name the internal volume later reports as its
        // deviceId.
        device("/proc/partitions", "major minor  #blocks  name\n\n 179 0 7634944 mmcblk0\n 179 1 7633920 mmcblk0p1\n");
        device("/etc/vold.fstab", FSTAB);
        // Only the sdcard is mounted at first, from source /dev/block/vold/179:1.
        device("/proc/mounts", "/dev/block/vold/179:1 " + SDCARD + " vfat rw\n");
        SdcardManager.busyboxPath = "busybox";
    }

    @Test
    public void detectVolumesReadsTheDevice() throws Exception {
        device("/mnt/sdcard/sdcard.txt", "the user's own file");
        SdcardManager.detectVolumes();
        // The sdcard comes first in volumes although fstab lists internal first.
        StorageVolume sdcard = SdcardManager.volumes.get(0);
        StorageVolume internal = SdcardManager.volumes.get(1);
        assertEquals(2, SdcardManager.volumes.size());
        // The path is the part before the colon in the sdcard's fstab mount field.
        assertEquals(SDCARD, sdcard.path);
        assertTrue(sdcard.removable && sdcard.mounted);
        // The sdcard's fstab field 1 becomes its deviceId, while internal's auto becomes the
        // partition name mmcblk0p1.
        assertEquals("1", sdcard.deviceId);
        assertEquals("/dev/block/vold/179:1", sdcard.source);
        String[] df = ShellExecutor.execCommand("df -kP " + SDCARD).split("\n")[1].split("\\s+");
        assertEquals(Long.parseLong(df[1]), sdcard.totalSize);
        // The 4096 tolerance allows free space to change between df and detection.
        assertEquals(Long.parseLong(df[3]), sdcard.freeSize, 4096);
        assertEquals(INTERNAL, internal.path);
        assertFalse(internal.removable || internal.mounted);
        assertEquals("mmcblk0p1", internal.deviceId);

        String report = SdcardManager.report;
        assertTrue(report, report.startsWith("partitions:major minor"));
        // Each volume appears as sdcard: then path, total, free, removable, deviceId and mounted
        // joined by dashes. For the unmounted internal volume that gives
        // 0-0-false-mmcblk0p1-false.
        assertTrue(report, report.endsWith(",sdcard:" + SDCARD + "-" + sdcard.totalSize + "-" + sdcard.freeSize
                + "-true-1-true,sdcard:" + INTERNAL + "-0-0-false-mmcblk0p1-false"));
        assertEquals(Collections.singletonList(SDCARD), SdcardManager.availablePaths);
        // Detection leaves existing files on the card alone.
        assertTrue(new File(SDCARD, "sdcard.txt").exists());

        assertSame(sdcard, SdcardManager.getSdcardVolume());
        assertSame(internal, SdcardManager.getInternalVolume());
        assertSame(sdcard, SdcardManager.getMountedVolume());
        assertEquals(INTERNAL, SdcardManager.getInternalPath());
        assertEquals(SDCARD, SdcardManager.getFirstAvailablePath());
        // Only one path is available, so index 1 is null.
        assertNull(SdcardManager.getAvailablePath(1));
    }

    @Test
    public void fstabFollowsModelAndFallsBackInOrder() throws Exception {
        device("/etc/internal_sd.fstab", "dev_mount flash " + ROOT + "/mnt/flash auto mmc0\n");
        // With either of these two model strings, the internal path comes from internal_sd.fstab,
        // even though vold.fstab is present.
        for (String model : Arrays.asList("HUAWEI U9510", "HUAWEI C8813Q")) {
            device("/system/build.prop", "ro.product.model=" + model + "\n");
            SdcardManager.detectVolumes();
            assertEquals(ROOT + "/mnt/flash", SdcardManager.getInternalPath());
        }
        device("/system/build.prop", "ro.product.model=Nexus\n");
        SdcardManager.detectVolumes();
        // Any other model reads vold.fstab first. internal_sd.fstab comes next if vold.fstab is
        // missing, and external_sd.fstab after both are gone.
        assertEquals(INTERNAL, SdcardManager.getInternalPath());

        new File(ROOT + "/etc/vold.fstab").delete();
        SdcardManager.detectVolumes();
        assertEquals(ROOT + "/mnt/flash", SdcardManager.getInternalPath());
        new File(ROOT + "/etc/internal_sd.fstab").delete();
        device("/etc/external_sd.fstab", "dev_mount ext " + ROOT + "/mnt/ext auto mmc1\n");
        SdcardManager.detectVolumes();
        assertEquals(ROOT + "/mnt/ext", SdcardManager.getInternalPath());
    }

    @Test
    public void remountMountsVolumesWithDeviceId() throws Exception {
        // An empty mounts table leaves no mounted volume.
        device("/proc/mounts", "");
        SdcardManager.detectVolumes();
        assertNull(SdcardManager.getMountedVolume());
        // remount(false) adds a line for each volume to ROOT/proc/mounts. The sdcard's line uses
        // the vold major:minor source, and internal's uses /dev/block/mmcblk0p1.
        new SdcardManager().remount(false);
        String table = new String(Files.readAllBytes(new File(ROOT + "/proc/mounts").toPath()));
        assertTrue(table, table.contains("/dev/block/vold/179:1 " + SDCARD + " vfat rw"));
        assertTrue(table, table.contains("/dev/block/mmcblk0p1 " + INTERNAL + " vfat rw"));
        SdcardManager.detectVolumes();
        assertEquals(SDCARD, SdcardManager.getMountedPath());
    }

    @Test
    public void shellExecutorForms() throws Exception {
        StringBuilder longFile = new StringBuilder();
        // Forty lines make the output longer than a single small read, so the whole of it must be
        // collected.
        for (int i = 0; i < 40; i++) longFile.append(String.format("line %02d of a 1440-byte fstab........\n", i));
        device("/etc/long.fstab", longFile.toString());
        assertEquals(longFile.toString(), ShellExecutor.execCommand("cat", "/etc/long.fstab", "/"));
        // In this form a failing command still returns its error text, while the single-string
        // form returns null when ls fails.
        assertEquals("cat: /etc/none: No such file or directory\n", ShellExecutor.execCommand("cat", "/etc/none", "/"));
        // Standard output and standard error come back together, in the order written.
        assertEquals("out\nerr\n", ShellExecutor.execCommand(new String[] {"sh", "-c", "echo out; echo err >&2"}, null));
        assertEquals("/\n", ShellExecutor.execCommand("pwd", "/"));
        // The command string is split on whitespace, so the three spaces separate just two
        // arguments.
        assertEquals("one two\n", ShellExecutor.execCommand("echo one   two"));
        assertNull(ShellExecutor.execCommand("ls /none"));
        assertEquals("b\n", ShellExecutor.execCommand("printenv A", new String[] {"A=b"}, "/"));
        assertEquals("hi\n", ShellExecutor.execAdbShell("sh", "echo hi"));
        // A script whose last command fails gives null.
        assertNull(ShellExecutor.execAdbShell("sh", "echo hi; false"));
        // more output than a pipe holds; timeout ends the shell if it is never read
        assertEquals(200000, ShellExecutor.execAdbShell("timeout 10 sh", "head -c 200000 /dev/zero").length());
        assertFalse(SdcardManager.isOutputValid(null));
        assertFalse(SdcardManager.isOutputValid("ok apkolfail"));
        // Null and this sample are rejected, while empty output counts as valid.
        assertTrue(SdcardManager.isOutputValid(""));
    }
}
