/*
 * Holds the cloud-to-device message permission name as a constant.
 */
package com.talvorio.edip_sdk;

public final class Manifest 
{
    public static final class permission 
	{
        public static final String C2D_MESSAGE="com.talvorio.hop.permission.C2D_MESSAGE";
    }
}
