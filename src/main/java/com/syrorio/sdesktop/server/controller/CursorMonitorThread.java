package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.NativeScreenUtil;

import utils.ostools.OS;

/**
 * Polls every 100 ms and hands each changed cursor to the AsyncServer. The loop has no exit
 * condition.
 */
public class CursorMonitorThread extends Thread {

	private AsyncServer aServer;
	private CursorInfo.CursorInfoCache cache;
	
	public CursorMonitorThread(AsyncServer _aServer) {
		aServer = _aServer;
		cache = new CursorInfo.CursorInfoCache();
	}
	
	@Override
	public void run() {
		
		//periodically check if the cursor has changed and if it has send 
		//over the current cursor info
		while(true) {
			try {
				// An interrupt is only printed and polling continues.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//only try to get the current cursor info if we know it's changed
			if(NativeScreenUtil.getInstance().cursorHasChanged()) {
				//Now to get the data
				CursorInfo cInfo = new CursorInfo();
				
				NativeScreenUtil.getInstance().getCursor(cInfo);

				//below Windows 8, skip cursors of one pixel or less
				if(!OS.isWindows8OrAbove()) {
					if(cInfo.width<=1 || cInfo.height<=1) {
						continue;
					}
				}

				// The cache is keyed by signature. A cursor seen before goes out with data null
				// and dataLength 0, relying on the image having been sent the first time.
				CursorInfo temp = cache.getFromCache(cInfo.signature);
				
				//a cached cursor is sent without its image data
				if(temp != null)
				{
					cInfo.data = null;
					cInfo.dataLength = 0;
				} else {
					
					cache.addToCache(cInfo);
				}				
				aServer.setCurrentCursor(cInfo);
			}
		}
	}
}
