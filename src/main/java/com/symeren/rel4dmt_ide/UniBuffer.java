/*
 * Keeps named PagedCacheFile buffers in a map; creating a name destroys any earlier buffer of that
 * name, and Destroy tears down all of them.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.util.HashMap;

public class UniBuffer
	{
	void Create() {}
	void Destroy()
		{
		// Names are copied first because DestroyBuffer removes map entries during the loop.
		String names[] = files.keySet().toArray(new String[files.size()]);
		for(String name : names) DestroyBuffer(name);
		}

	final HashMap<String,PagedCacheFile> files = new HashMap<>();

	PagedCacheFile CreateBuffer(String name, String Prefix, File TheCacheDir, int Size, int BytesPerScreen)
		{
		try	{
			DestroyBuffer(name);
			int PageSizeB = 64*1024;
			int NumPages = (Size+PageSizeB-1)/PageSizeB;
			int NumKeeps = (BytesPerScreen*3+PageSizeB-1)/PageSizeB;
			PagedCacheFile file = new PagedCacheFile(TheCacheDir, Prefix, Size, 16, NumKeeps);

			files.put(name, file);
			return file;
			}
		catch(Exception ex)
			{
			// On failure no entry remains under the name.
			return null;
			}
		}
	void DestroyBuffer(String name)
		{
		PagedCacheFile file = GetBuffer(name);
		if(file != null)
			{
			file.Destroy();
			files.remove(name);
			}
		}
	PagedCacheFile GetBuffer(String name)
		{
		return files.get(name);
		}

	}
