package com.brinora.proxy.bingo.net.response;

/**
 * Element type of BaseInfoResponse's platform list. No field of it is read anywhere.
 */
public class VPNPlatform {
}
