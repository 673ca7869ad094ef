/*
 * Shared static map. ConcurrentHashMap rejects null keys and values, and
 * MessageService.finishOfflineLoad empties it.
 */
package com.renvovan.rainbowchat.global;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 红包id -> 日志；离线拉取的各线程并行写入 */
public class RedPakLogCache
{
	public static final Map<String, String> map = new ConcurrentHashMap<>();
}
