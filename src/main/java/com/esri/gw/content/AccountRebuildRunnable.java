package com.esri.gw.content;

import com.esri.gw.logging.PortalLogger;

import java.util.concurrent.ExecutionException;

class AccountRebuildRunnable implements Runnable {

	final String accountId;
	final PortalItemDependenciesRebuildManager manager;
	
	private static final String[] runnableMessages;

	static {
	    String[] parts = new String[3];
	    String[] partsRef = parts;
	    int idx = 0;
	    String buf = "";
	    int state = -1;
	    decode:
	    for (;;) {
	        int op = state;
	        char[] chars = buf.toCharArray();
	        int length = chars.length;
	        int i3 = 0;
	        char[] chars1 = chars;
	        int i4 = length;
	        while (i3 < i4) {
	            char ch0 = chars1[i3];
	            int k0;
	            switch (i3 % 5) {
	                case 0:
	                    k0 = '3';
	                    break;
	                case 1:
	                    k0 = '\u0004';
	                    break;
	                case 2:
	                    k0 = 'K';
	                    break;
	                case 3:
	                    k0 = 'P';
	                    break;
	                default:
	                    k0 = 88;
	            }
	            chars1[i3] = (char)(ch0 ^ k0);
	            i3++;
	        }
	        String str = new String(chars1).intern();
	        switch (op) {
	        case 0:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 2; buf = ""; state = 1; continue;
	        case 1:
	            partsRef[idx] = str;
	            break decode;
	        default:
	            partsRef[idx] = str;
	            partsRef = parts; idx = 1; buf = ""; state = 0;
	        }
	    }
	    runnableMessages = parts;
	}

	AccountRebuildRunnable(PortalItemDependenciesRebuildManager manager, String accountId) {
		this.manager = manager;
		this.accountId = accountId;
	}

	@Override
	public void run() {
		
			try {
				manager.runRebuildForAccount(accountId);
			}catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
				PortalLogger.debug(runnableMessages[1] + ex.getMessage());
				manager.resetRunState();
			}catch(ExecutionException ex) {
				PortalLogger.debug(runnableMessages[2] + ex.getMessage());
				manager.resetRunState();
			}catch(Exception ex) {
				PortalLogger.debug(runnableMessages[0] + ex.getMessage());
				manager.resetRunState();
			}
	}
}
