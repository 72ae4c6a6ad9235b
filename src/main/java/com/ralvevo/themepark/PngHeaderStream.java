/*
 * Wraps a stream so single-byte reads see a rewritten header for the first nine calls and plain
 * source bytes after that. Array reads go straight to the source, and close prints any IOException
 * rather than throwing it.
 */
package com.ralvevo.themepark;

import java.io.IOException;
import java.io.InputStream;

public final class PngHeaderStream extends InputStream
{
	private InputStream source = null;
	private int position = 0;
	
	public PngHeaderStream(InputStream source)
	{
		this.source = source;
	}
	
	@Override
	public final int read() throws IOException
	{
		// Each call consumes one source byte, so at positions 1 to 8 that byte is dropped in favor
		// of the fixed value; positions 6 and 8 keep the default 10.
		int x = source.read();
		int result = 10;
		// After the first byte, 31 bytes are skipped and the next eight reads yield the PNG signature.
		if(position < 9)
		{
			if(position == 0)
			{
				source.skip(31);
			}
			switch(position)
			{
			case 1:
				result = 137;
				break;
			case 2:
				result = 80;
				break;
			case 3:
				result = 78;
				break;
			case 4:
				result = 71;
				break;
			case 5:
				result = 13;
				break;
			case 6:
			case 8:
				break;
			case 7:
				result = 26;
				break;
			default:
				result = x;
				break;
			}
			++position;
		}
		else
		{
			result = x;
		}
		return result;
	}
	
	@Override
	public final int read(byte[] b) throws IOException
	{
		return source.read(b);
	}

	@Override
	public final void reset()
	{
	}
	
	@Override
	public final void close()
	{
		try
		{
			source.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
