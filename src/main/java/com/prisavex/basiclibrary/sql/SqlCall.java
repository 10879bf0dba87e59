/*
 * Extends `SqlPlain` so a result spills to a temporary `DataFile`: `fetchAll` stores the first two
 * rows at once and hands the open ResultSet to a `Filler` thread. `getRow` and `getRowCount` read
 * the file, and `getRows` waits for the thread before copying every stored row into the rows XML.
 */
package com.prisavex.basiclibrary.sql;

import com.prisavex.basiclibrary.DataFile;
import com.prisavex.basiclibrary.XML;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a query whose rows are stored in a temporary DataFile.
 * After the first rows are fetched, a background thread appends the
 * remaining ones, while getRow gives random access to the rows already stored.
 */
public class SqlCall extends SqlPlain
{
	DataFile dataFile;
	SqlCall.Filler filler;

	public SqlCall(SqlAdapter adapter, String text)

	{
		super(adapter, text);
	}
	// --------------------------------------------------------------------------
	@Override
	public void clear()

	{
		// Only closes the file; `clean` is what deletes it.
		if (dataFile != null)
		{
			dataFile.close();
			dataFile = null;
		}
	}
	// --------------------------------------------------------------------------
	public boolean isRunnig()

	{
		if (filler == null) return false;
		return filler.isAlive();
	}

	//--------------------------------------------------------------------------------
	@Override
	public void fetchAll()

	{
		try
		{
			rows = new XML("rows");
			// With no row beyond `first`, the result stays in memory and no file is made, so
			// `getRow` falls back to `SqlPlain`.
			if (!rs.next())
			{
				rows.add(first);
				callFinished();
				close();
				return;
			}
			dataFile = DataFile.openTemp();

			// first is appended before the second row so file positions follow result order;
			// `newRow` is not called for these two rows.
			dataFile.append(first);
			XML next = fillRow();
			dataFile.append(next);
			filler = new Filler();
			filler.start();
		} catch (SQLException ex)
		{
			exception(ex);
			close();
			callFinished();
		}
	}

	public class Filler extends Thread
	{
		@Override
		public void run()

		{
			try
			{
				// Runs on its own thread over the same ResultSet while callers may read the file;
				// the result's "rows" value follows the file's record count after each append.
				while (rs.next())
				{
					XML row = fillRow();
					rowcount++;
					dataFile.append(row);
					result.setValue("rows", dataFile.records());
					newRow(row);
				}
				close();
				result.setValue("elapsed", System.currentTimeMillis() - begin);
				callFinished();
			} catch (SQLException ex)
			{
				exception(ex);
				close();
				callFinished();
			}
		}
	}

	/**
	 * Hook called on the `Filler` thread for each row it appends; empty here.
	 */
	public void newRow(XML row)

	{
	}
	// --------------------------------------------------------------------------
	@Override
	public XML getRows()

	{
		if (dataFile == null) return rows;
		try
		{
			// Blocks until every row is stored, so the copy below is complete.
			if (filler != null) filler.join();
		} catch (InterruptedException ex)
		{
			Logger.getLogger(SqlStatement.class.getName()).log(Level.SEVERE, null, ex);
			// Restores the interrupt flag that `join` cleared when it threw.
			Thread.currentThread().interrupt();
		}
		rows = result.getChild(rows);
		rows.clear();
		for (int i = 0; i < getRowCount(); i++)
		{
			XML row = getRow(i);
			rows.add(row);
		}
		return rows;
	}

	public void clean()
	{
		if (dataFile != null) dataFile.delete();
	}
	// --------------------------------------------------------------------------
	@Override
	public XML getRow(int p)

	{
		if (dataFile == null) return super.getRow(p);
		return dataFile.read(p);
	}
	// --------------------------------------------------------------------------
	@Override
	public int getRowCount()

	{
		if (dataFile == null) return super.getRowCount();
		return dataFile.records();
	}
}
