/*
 * Finds the device's storage volumes by reading /proc/partitions and a vold fstab file through
 * ShellExecutor, probing /sdcard and /emmc, then running busybox df on each candidate to fill in
 * sizes, sources and real mount points. detectVolumes keeps one volume per filesystem source and
 * stores the result in the static volumes list and a diagnostic report string. It then fills
 * availablePaths with the paths that pass a write check. The volume getters and remount read
 * volumes without a null check, so detectVolumes must run before them.
 */
package com.veltanor.utils.storage;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.veltanor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint(value = "DefaultLocale")
public class SdcardManager {
	private static final String TAG= SdcardManager.class.getSimpleName();
	
    /**
     * Comma-separated trace of the raw partition, fstab and df outputs, followed by one sdcard
     * entry per kept volume; rebuilt by each detectVolumes call.
     */
    public static String report;
	public static String tmpDir="/data/local/tmp";
	/**
	 * Volumes kept by the last detectVolumes call, in the order they were first found; null until
	 * that call.
	 */
	public static ArrayList<StorageVolume> volumes;
	/**
	 * Volume paths that passed isPathWritable, in volumes order; index 0 is what
	 * getFirstAvailablePath returns.
	 */
	public static ArrayList<String> availablePaths;
	/**
	 * Only the df calls use this path; remount runs plain busybox from the search path.
	 */
	public static String busyboxPath="/data/local/tmp/busybox";

	@SuppressLint(value = "DefaultLocale")
	public static void detectVolumes() throws IOException{
		String result,infoFile;
		boolean bGotMountInfo = true;
		
		result=ShellExecutor.execCommand("cat","/etc/vold.conf","/");
		
		StorageVolume tempVol;
		ArrayList<StorageVolume> allVolumes = new ArrayList<StorageVolume>();
		// Device ID of the system SD card partition, e.g. "mmcblk0p1"
		String szSDCardDevID="";
		String szPartition=ShellExecutor.execCommand("cat", "/proc/partitions", "/");
		// szRetF accumulates the report; each later command's output is appended after a label.
		String szRetF="partitions:"+szPartition;
		// find an mmcblk disk (major 179) that has exactly one partition listed in /proc/partitions
		if(!TextUtils.isEmpty(szPartition)){
			String[] szPartitionLines = szPartition.split("\n+");
			ArrayList<String> arrayMMC= new ArrayList<String>();
			for(int i = 0; i < szPartitionLines.length; i++){
				String szTemp = szPartitionLines[i].trim();
				String[] partitionInfo=szTemp.split("\\s+");
				// Rows of /proc/partitions are major, minor, blocks, name; a whole-disk row under
				// major 179 such as "179 0 7634944 mmcblk0" has a seven-character name, which is
				// how disks are told from partitions here.
				if(partitionInfo.length==4){
					if(partitionInfo[0].equals("179") // this line is partition
							&& partitionInfo[3].length()==7
							&& partitionInfo[3].contains("mmcblk")){
						arrayMMC.add(partitionInfo[3]);
					}
				}
			}
			if(arrayMMC.size() > 0){
				for(int k = 0; k < arrayMMC.size(); k++){
					String szExtMMC=arrayMMC.get(k);
					int nExtMMC = 0; // Flag & Counter of Intermediate Line Matched
					// For each disk, count rows under major 179 whose longer name contains the
					// disk name and remember the last one; if mmcblk1 lists only mmcblk1p1,
					// nExtMMC ends at 1 and szSDCardDevID is mmcblk1p1.
					for(int i = 0; i < szPartitionLines.length; i++){
						String szTemp = szPartitionLines[i].trim();
						String[] partitionInfo=szTemp.split("\\s+");
						if(partitionInfo.length==4){
							if(partitionInfo[0].equals("179") // this line is partition
									&& partitionInfo[3].length()>7
									&& partitionInfo[3].contains(szExtMMC)){
								nExtMMC++;
								szSDCardDevID=partitionInfo[3];
							}
						}
					}
					// The first disk with exactly one partition wins; a disk with none or several
					// clears the ID and the search moves on, so with no match the ID stays empty.
					if(nExtMMC == 1){
						break;
					}else{
						szSDCardDevID="";
					}
				}
			}
		}

		result="";infoFile="";
//		load the vold fstab of this device
		String szModel = ShellExecutor.execCommand("getprop", "ro.product.model", "/");
		// These two models try internal_sd.fstab first and fall back to vold.fstab; all others try
		// vold.fstab, then internal_sd.fstab, then external_sd.fstab. Each fallback fires only
		// when the cat output contains the missing-file message, which shows up because this
		// execCommand merges stderr into its output.
		if(szModel!=null && (szModel.contains("U9510") || szModel.contains("C8813Q"))) {
			infoFile="/etc/internal_sd.fstab";
			result = ShellExecutor.execCommand("cat", infoFile, "/");
			if(result != null && result.contains("No such file or directory")){
				bGotMountInfo=false;
				infoFile="/etc/vold.fstab";
				result = ShellExecutor.execCommand("cat", infoFile, "/");
			}
		}else{
			infoFile="/etc/vold.fstab";
			result = ShellExecutor.execCommand("cat",infoFile,"/");
			if(result !=  null && result.contains("No such file or directory")){
				bGotMountInfo=false;
				infoFile="/etc/internal_sd.fstab";
				result = ShellExecutor.execCommand("cat",infoFile,"/");
			}
			if(result != null && result.contains("No such file or directory")){
				bGotMountInfo=false;
				infoFile="/etc/external_sd.fstab";
				result = ShellExecutor.execCommand("cat",infoFile,"/");
			}
		}
		szRetF+=",result:"+result;
		
		if(isOutputValid(result)){
			// divide the outputing String by return lines
			String[] lines = result.split("\n+");
			// Only dev_mount lines not starting with '#' are parsed; their fields are dev_mount,
			// label, mount point, partition, then any further fields.
			for (int i=0;i<lines.length;i++){
				String szTemp = lines[i].trim();
				if(szTemp.contains("dev_mount")){
					if(szTemp.indexOf("#")!=0){
						String[] partitionInfo=szTemp.trim().split("\\s+");
						// Lines with fewer than four fields are skipped, and lines with five or
						// more are kept only if the fifth field mentions mmc.
						if(partitionInfo.length>=4 && (partitionInfo.length<=4 || partitionInfo[4].contains("mmc"))){
							tempVol =new StorageVolume();
							tempVol.mounted=false;tempVol.totalSize=0;tempVol.freeSize=0;
							// A partition field of auto marks an internal volume; anything else
							// marks it removable, keeping the field as deviceId only when it is
							// all digits, such as "1".
							if(partitionInfo[3].equals("auto")){tempVol.removable=false;}
							else{
								if(partitionInfo[3].matches("[0-9]+")){tempVol.deviceId=partitionInfo[3];}
								else{tempVol.deviceId="";}
								tempVol.removable=true;
							}
							// the mount point field may list several paths separated by ':', use the first
							tempVol.path=partitionInfo[2].split(":")[0];
							boolean bFound=false;
							// Paths are compared ignoring case: a removable entry replaces an
							// earlier one with the same path, while an internal duplicate is
							// dropped.
							for (int j=0;j<allVolumes.size();j++){
								if (tempVol.path.equalsIgnoreCase(allVolumes.get(j).path)){
									if(tempVol.removable){allVolumes.set(j,tempVol);}
									bFound=true;
								}
							}
							if (!bFound){allVolumes.add(tempVol);}
    					}
    				}
				}
			}
		}
		
		// check whether /sdcard is already listed
    	boolean getSD=false;boolean getInternal=false;
    	// The probes below add /sdcard or /emmc only when the fstab pass did not already list
    	// them.
    	for(int i=0;i<allVolumes.size();i++){
    		tempVol=allVolumes.get(i);
        	// getInternal records whether any internal volume is listed, so an unlisted /sdcard is
        	// taken as removable only when one exists.
        	if(!tempVol.removable){getInternal=true;}
			if(tempVol.path.toLowerCase().equals("/sdcard"))getSD=true;
    	}
    	if(!getSD){
    		result=ShellExecutor.execCommand("ls","/sdcard","/");
    		// ls output counts as success unless it has one of the two error messages; an empty
    		// directory prints nothing, yields null and so is not added.
    		if(result!=null && !result.contains("No such file or directory") && !result.contains("Permission denied")){
    			tempVol =new StorageVolume();
				tempVol.mounted=false;tempVol.totalSize=0;tempVol.freeSize=0;
				if(getInternal){tempVol.removable=true;}else{tempVol.removable=false;}
    			tempVol.path="/sdcard";
    			allVolumes.add(tempVol);
    		}
    	}
		// check whether /emmc is already listed
    	getSD=false;
    	for(int i=0;i<allVolumes.size();i++){
			tempVol=allVolumes.get(i);
        	if(tempVol.path.toLowerCase().equals("/emmc"))getSD=true;
    	}
    	if(!getSD){
    		result=ShellExecutor.execCommand("ls","/emmc","/");
    		if(result!=null && !result.contains("No such file or directory") && !result.contains("Permission denied")){
    			tempVol =new StorageVolume();
				tempVol.mounted=false;tempVol.totalSize=0;tempVol.freeSize=0;
				// An unlisted /emmc is always treated as removable.
				tempVol.removable=true;tempVol.path="/emmc";
    			allVolumes.add(tempVol);
    		}
    	}
    	
//		get each volume's info
		String szDfCommand=busyboxPath+" df";
		// This plain df output only goes into the report; the per-volume calls below do the
		// parsing.
		result=ShellExecutor.execCommand(szDfCommand);
		szRetF+=",dfresult:"+result;
		for(int i=0;i<allVolumes.size();i++){
			tempVol=allVolumes.get(i);
			szDfCommand=busyboxPath+" df "+tempVol.path;
			result=ShellExecutor.execCommand(szDfCommand);
			szRetF+=","+tempVol.path+":"+result;
			if(isOutputValid(result) && result!=null && !result.contains("can't find mount point") ){
	        	result=result.replaceAll("\\s+"," ");
	        	// busybox df prints a header ending in "Mounted on" and then a data row; after
	        	// collapsing whitespace and splitting on that header, the piece without
	        	// "Filesystem" is the data row, e.g. "/dev/fuse 1000 400 600 40%
	        	// /storage/emulated" gives total 1000, free 600 and path /storage/emulated.
	        	String[] lines = result.trim().split("Mounted on");
	            for (int j = 0; j < lines.length; j++) {
	                String line = lines[j];
	                if(!line.contains("Filesystem")){
	                    String[] partitionInfo = line.trim().split("\\s+");
	                    // Fields are source, total, used, free, use% and mount point, so at least
	                    // six are needed.
	                    if(partitionInfo.length>5){
	                    	tempVol.totalSize=Long.parseLong(partitionInfo[1]);
	                    	tempVol.freeSize=Long.parseLong(partitionInfo[3]);
	                    	tempVol.source=partitionInfo[0];
	                    	tempVol.mounted=true;
	                    	// The path becomes the mount point df reports when that starts with
	                    	// '/', and any source containing fuse forces the volume to removable.
	                    	if (partitionInfo[5].indexOf("/")==0)tempVol.path=partitionInfo[5];
	                    	if (tempVol.source.contains("fuse")) {
	                    		tempVol.removable = true;
	                    	}
	                    }
	                }
	            }
			}else{
				// A failed or rejected df leaves mounted false and zeroes both sizes.
				tempVol.totalSize=0;
				tempVol.freeSize=0;
			}
			allVolumes.set(i, tempVol);
		}

//   keep one volume per filesystem source
		ArrayList<String> volumeSource = new ArrayList<String>();
		// The first pass gathers distinct sources. The second keeps only the first volume for each
		// source, so two paths on one device collapse to one, and records whether a removable and
		// an internal volume were kept.
		ArrayList<StorageVolume> selectedVolumes=new ArrayList<StorageVolume>();
		ArrayList<String> accordedVolumes = new ArrayList<String>();
		for(int i=0;i<allVolumes.size();i++){
			tempVol=allVolumes.get(i);
			if(!volumeSource.contains(tempVol.source)&&(tempVol.source!=""))
				volumeSource.add(tempVol.source);
		}
		boolean reachSD=false,reachInternal=false;
		for(int i=0;i<allVolumes.size();i++){
			tempVol=allVolumes.get(i);
			if(volumeSource.contains(tempVol.source)&&!accordedVolumes.contains(tempVol.source)){
				accordedVolumes.add(tempVol.source);
				selectedVolumes.add(tempVol);
				if(tempVol.removable)reachSD=true;
				else reachInternal=true;
			}
		}
		// The last pass adds at most one removable and one internal volume whose source tests ==
		// "", and only for a kind not kept above.
		for(int i=0;i<allVolumes.size();i++){
			tempVol=allVolumes.get(i);
			if(!reachSD&&tempVol.removable&&tempVol.source==""){
				selectedVolumes.add(tempVol);
				reachSD=true;
			}
			if(!reachInternal&&!tempVol.removable&&tempVol.source==""){
				selectedVolumes.add(tempVol);
				reachInternal=true;
			}
		}
		
		// patch for device_ID
    	for(int i=0;i<selectedVolumes.size();i++){
			// Every kept internal volume gets the disk partition ID found in /proc/partitions,
			// such as mmcblk1p1, or the empty ID if no disk qualified; removable volumes keep
			// whatever deviceId they had.
			tempVol=selectedVolumes.get(i);
			if(!tempVol.removable){tempVol.deviceId=szSDCardDevID;}
		}

//  build the report string
		for(int i=0;i<selectedVolumes.size();i++){
			tempVol=selectedVolumes.get(i);
			// Each kept volume adds sdcard:path-total-free-removable-deviceId-mounted, e.g.
			// sdcard:/mnt/sdcard-1000-600-true-1-true.
			szRetF+=","+"sdcard:"+tempVol.path+"-"+String.valueOf(tempVol.totalSize)+"-"+String.valueOf(tempVol.freeSize);
			if(tempVol.removable){
				szRetF+="-true";
			}else{
				szRetF+="-false";
			}
			szRetF+="-"+tempVol.deviceId;
			if (tempVol.mounted){
				szRetF+="-true";
			}else{
				szRetF+="-false";
			}
		}
		report=szRetF;
		volumes=selectedVolumes;

		// Runs after volumes is assigned because it iterates that list.
		checkAvailablePaths();
	}

	/*
     * Remount SDcard
     */
    public void remount(boolean mOutputInfo) throws IOException {
        // Only the output of the last remount command is logged; all mount outputs and earlier
        // remount outputs are discarded.
        String szMsg = "";
        for(int i=0;i<volumes.size();i++){
        	StorageVolume _volume=volumes.get(i);
        	// Volumes whose deviceId tests != "" are handled. An all-digit ID is a partition
        	// number under major 179, so ID 1 and /mnt/sdcard give "busybox mount -r -w -t vfat
        	// /dev/block/vold/179:1 /mnt/sdcard". A name such as mmcblk1p1 is used directly under
        	// /dev/block.
        	if (_volume.deviceId!=""){
        		if (_volume.deviceId.matches("[0-9]+")){
        			// Each device is mounted and then remounted with the same flags through the
        			// single-string execCommand, which splits the command on whitespace.
        			ShellExecutor.execCommand("busybox mount -r -w -t vfat /dev/block/vold/179:" + _volume.deviceId + " " + _volume.path);
        			szMsg = ShellExecutor.execCommand("busybox mount -r -w -o remount -t vfat /dev/block/vold/179:" + _volume.deviceId + " " + _volume.path);
        		}else{
        			ShellExecutor.execCommand("busybox mount -r -w -t vfat /dev/block/" + _volume.deviceId + " " + _volume.path);
        			szMsg = ShellExecutor.execCommand("busybox mount -r -w -o remount -t vfat /dev/block/" + _volume.deviceId + " " + _volume.path);
        		}
        	}
        }
        Logger.info(TAG,"SdcardManager = " + szMsg);
    }

	/**
	 * This and the following getters return the first matching volume or path in volumes order, or
	 * null when none matches.
	 */
	public static StorageVolume getSdcardVolume(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (_volume.removable){
				return _volume;
			}
		}
		return null;
	}
	
	public static String getSdcardPath(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (_volume.removable){
				return _volume.path;
			}
		}
		return null;
	}
	
	public static StorageVolume getInternalVolume(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (!_volume.removable){
				return _volume;
			}
		}
		return null;
	}
	
	public static String getInternalPath(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (!_volume.removable){
				return _volume.path;
			}
		}
		return null;
	}
	
	public static StorageVolume getMountedVolume(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (_volume.mounted){
				return _volume;
			}
		}
		return null;
	}
	
	public static String getMountedPath(){
		StorageVolume _volume;
		for (int i=0;i<volumes.size();i++){
			_volume=volumes.get(i);
			if (_volume.mounted){
				return _volume.path;
			}
		}
		return null;
	}

	public static String getFirstAvailablePath(){
		// Both return null when detection has not filled the list or the index is past its end.
		if (availablePaths!=null && availablePaths.size()>0)return availablePaths.get(0);
		return null;
	}

	public static String getAvailablePath(int index){
		if (availablePaths!=null && availablePaths.size()>index)return availablePaths.get(index);
		return null;
	}

	// collect the volume paths that can be written to
    private static void checkAvailablePaths(){
    	// A new list is created on each call, so paths from an earlier detection are dropped.
    	availablePaths = new ArrayList<String>();
        Logger.debug(TAG, "checkAllSDcardPathCanWork start");
      	for(int i=0;i<volumes.size();i++) {
      		StorageVolume _volume=volumes.get(i);
			if (isPathWritable(_volume.path)){
    			availablePaths.add(_volume.path);
    			Logger.info(TAG, "SDcardPathCanWork:" + _volume.path);
    		}
      	}
      	Logger.info(TAG, "checkAllSDcardPathCanWork finish");
    }

	private static boolean isPathWritable(String szPath){
		File file = new File(szPath);
		// The probe file is named after the last path segment inside the directory: /mnt/sdcard
		// gives /mnt/sdcard/sdcard.txt, and a path with no slash, such as data, gives
		// data/data.txt.
		int iIndex=szPath.lastIndexOf("/");
		String szWritePath;
		if (iIndex>=0){
			szWritePath=szPath+szPath.substring(iIndex, szPath.length())+".txt";
		}else{
			szWritePath=szPath+"/"+szPath+".txt";
		}


		// An existing writable directory passes without touching disk. Otherwise the probe's own
		// path is written as its content and read back, and any mismatch fails, including the
		// empty string readFile returns on error.
		if (!(file.exists()&&file.isDirectory()&&file.canWrite())){
			writeFile(szWritePath,szWritePath);
			// read file to check whether we can write to SDcard path
			if(!readFile(szWritePath).equals(szWritePath)){
				return false;
			}
			// delete the probe file
			File probeFile=new File(szWritePath);
			// The probe is removed only after the read-back matched.
			probeFile.delete();
		}
		return true;
    }
    
    //  write file
    public static void writeFile(String fileName, String text){
        FileOutputStream out = null;
        try {
            // Open and write errors are swallowed, so callers learn of failure only by reading the
            // file back; text is encoded with the default charset.
            out = new FileOutputStream(fileName);
            out.write(text.getBytes());
            out.flush();
        } catch (IOException e) {
        } finally {
            if(out!=null){
            	try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	//  read file
	public static String readFile(String fileName){
		FileInputStream in = null;
		// Stays the empty string when the file cannot be opened or read.
		String str="";
		try{
			in = new FileInputStream(fileName);
			//create data buffer according to statics of file length
			byte[] buffer = new byte[in.available()];
			//read file to data buffer
			in.read(buffer);
			// The buffer is sized from available() and filled by a single read call, and the bytes
			// are decoded with the default charset.
			str=new String(buffer);
		}catch (IOException e){
		} finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}

	public static boolean isOutputValid(String text){
		// Output passes only when it is non-null and lacks a fixed marker string.
		if(text!= null && !text.contains("apkolfail")){
			return true;
		}else{
			return false;
		}
	}
}
