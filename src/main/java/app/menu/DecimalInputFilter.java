package app.menu;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/** Key listener that limits the digits before and after the decimal point */
public class DecimalInputFilter extends DigitsKeyListener
{
	private final int maxIntegerDigits;
	private final int maxDecimalDigits;

	/**
	 * Create a new filter for decimal input.
	 *
	 * @param integerDigits the maximum number of digits to the left of the separator
	 * @param decimalDigits the maximum number of digits to the right of the separator
	 */
	public DecimalInputFilter(int integerDigits, int decimalDigits)
	{
		// Unsigned input with a decimal point allowed.
		super(false, true);
		this.maxIntegerDigits = (integerDigits < 0) ? 0 : integerDigits;
		this.maxDecimalDigits = (decimalDigits < 0) ? 0 : decimalDigits;
	}

	/**
	 * Filters a piece of text to allow for a single value with the
	 * appropriate decimal separators.
	 *
	 * @param source   the text to insert to the destination.
	 * @param start    the starting position in the source.
	 * @param end      the ending position in the source.
	 * @param dest     the text to replace.
	 * @param dstart   the starting position in the destination.
	 * @param dend     the ending position in the destination.
	 * @return the replacement text, or null to accept the input. Return "" to reject it.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// A non-null result means the base class already rejected or replaced the input.
		CharSequence ret = super.filter(source, start, end, dest, dstart, dend); // only digits and the decimal point
		if (ret != null)
			return ret;
		int length = end - start; // added character length
		// Only single-character inserts pass; deletions have length 0.
		if (length > 1) // prevents paste
			return "";
		int separator = dest.toString().indexOf("."); // location of decimal separator
		if (separator >= 0) // a decimal separator exists
		{
			// Replacing the separator with a digit makes the whole text integer digits, so the
			// full length is checked. If it is too long, "." is returned so the separator stays.
			if ((dstart <= separator && separator < dend)) // replacing the same separator
			{
				if (!source.toString().equals(".")) // and is not typed
				{
					if ((dest.length() - (dend - dstart) + length) > maxIntegerDigits)
						return "."; // Keep the separator.
				}
			}
			else if (dstart <= separator) // integer part is modified
			{
				// With max 3 integer digits and "123.4", typing at position 0 gives 3 - 0 + 1 = 4
				// > 3, which is rejected.
				if (((separator - (dend - dstart) + length) > maxIntegerDigits))
					return "";
			}
			else // decimal part is modified
			{
				// Decimal digits = new length - separator - 1. With max 2 and "1.25", typing at
				// the end gives 4 + 1 - 1 - 1 = 3 > 2, which is rejected.
				if (((dest.length() - (dend - dstart) + length) - separator - 1) > maxDecimalDigits)
					return "";
			}
		}
		else // there is no separator
		{
			if (source.toString().equals("."))
			{
				// Inserting "." turns everything after dend into decimals, so that count must fit
				// maxDecimalDigits.
				if (dest.length() - dend <= maxDecimalDigits)
					return null;
				return ""; // Cannot add a separator.
			}
			if ((dest.length() - (dend - dstart) + length) <= maxIntegerDigits)
				return null;
			return ""; // integer part is clipped
		}
		return null;
	}
}
