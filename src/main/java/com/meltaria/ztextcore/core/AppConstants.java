/*
 * Contract for an app-supplied object giving an authority string and a user agent.
 */
package com.meltaria.ztextcore.core;

public interface AppConstants {
 
	public String getAuthority();
	
	public String getUserAgent();
        
      
}
