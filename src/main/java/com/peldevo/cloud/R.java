package com.peldevo.cloud;

public final class R {
	public final static class string {
	    public final static int cloud_api_key = 0x7f080140;
	    public final static int cloud_api_secret = 0x7f080141;
	}
}
