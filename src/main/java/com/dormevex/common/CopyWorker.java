/*
 * Runs on the import thread and walks importer.romPaths, copying or moving each ROM's save files
 * in the direction and with the options held by DataImporter. Progress goes to
 * importer.progressHandler as message 2 before each ROM, and the outcome goes as 0 or 1 when run
 * ends.
 */
package com.dormevex.common;

import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.util.ArrayList;

class CopyWorker implements Runnable {
	
	private DataImporter importer;

	CopyWorker(DataImporter importer) {
		this.importer = importer;
	}

	public void run() {
		// Copy
		boolean bRet = copyRoms();
		// Sends the result
		importer.progressHandler.sendEmptyMessage(bRet ? 0 : 1);
	}
	
	/**
	 * Copies the save data of each ROM.
	 * This method must be called in a separated thread
	 * because it may take a while to complete.
	 * @return	True when succeeded
	 */
	private boolean copyRoms() {
		// Create the save directories
		SaveFileName.makeDirs();

		// Cancellation is checked only here, so the current ROM finishes first, and a cancelled
		// run still reports success.
		for (int i_rom = 0; i_rom < importer.romPaths.size(); i_rom++) {
			
			// If canceled
			if (importer.cancelled) {
				break;
			}
			
			// Update the progress
			importer.progress = i_rom;
			importer.progressHandler.sendEmptyMessage(2);
			
			String romPath = importer.romPaths.get(i_rom);
			
			// If the ROM is currently opened, omit the copy.
			if (GbaEngine.isOpened()
					&& romPath.equals(EmuEngine.getROMFullPath())) {
				continue;
			}

			// Create source and destination file name lists.
			ArrayList<String> srcNames = null;
			ArrayList<String> dstNames = null;
			srcNames = SaveFileName.createSaveFileList(romPath, false);
			dstNames = SaveFileName.createSaveFileList(romPath, true);

			// Copy
			boolean bError = false;
			// Entry j of one list pairs with entry j of the other, and copyToAppDir decides which
			// side is the source.
			for (int j = 0; j < srcNames.size(); j++) {

				// Open source and destination
				File fileSrc = null;
				File fileDst = null;
				if (importer.copyToAppDir) {
					// Copy to the app's save directory
					fileSrc = new File(srcNames.get(j));
					fileDst = new File(dstNames.get(j));
				} else {
					// Copy from the app's save directory
					fileSrc = new File(dstNames.get(j));
					fileDst = new File(srcNames.get(j));
				}
				if (!fileSrc.exists()) {
					// If the source doesn't exists,
					// just continue without any error.
					continue;
				}
				
				// Copy or move
				if (importer.deleteSource && (importer.overwriteDestination || !fileDst.exists())) {
					// Try to move, unless that would replace a destination that is kept.
					// Note: A file in another mountpoint cannot be moved this way.
					if (fileSrc.renameTo(fileDst)) {
						// Move is successful
						continue;
					}
				}

				// An existing destination is kept when overwrite is off. With delete on, the
				// source is removed anyway.
				if (!importer.overwriteDestination && fileDst.exists()) {
					// If the destination file exists and the overwrite flag is false,
					// don't overwrite it.
					if (importer.deleteSource) {
						fileSrc.delete();
					}
					continue;
				}

				// Copy
				if (!DataImporter.copyFile(fileSrc, fileDst)) {
					// Copy failed
					bError = true;
					break;
				}

				// Set date to the destination
				fileDst.setLastModified(fileSrc.lastModified());
				
				// Delete the source file if the flag is true.
				if (importer.deleteSource) {
					fileSrc.delete();
				}
			}

			// If any error occurred, return false.
			if (bError) {
				return false;
			}
		}

		return true;

	}
}
