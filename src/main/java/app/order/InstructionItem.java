/*
 * Holds a cooking-instruction text as an order line and writes it, XML-escaped, as an instruction
 * element. The text is never null, because setInstructionText turns null into an empty string.
 */
package app.order;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import java.util.Locale;

/**
 * Special item holding a cooking instruction text.
 */

public class InstructionItem extends OrderItem {

	private String text = "";
	private int subsidiary;

	public InstructionItem() {
	}

	public InstructionItem(String text) {
		setInstructionText(text);
	}

	@Override
	public OrderItem copy() {
		if (!isDeleted()) {
			InstructionItem item = new InstructionItem();
			// Only the text is carried over, so the copy has no id or subsidiary and is treated as
			// unsaved.
			item.text = text;
			return item;
		}
		return null;
	}

	@Override
	public String getLabel() {
		return App.getAppContext().getString(R.string.cooking_instruction);
	}

	@Override
	public String getText() {
		return getInstructionText();
	}

	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.US, "<instruction id=\"%d\"", getId()));
		// A deleted item is written with delete="true" only if it was saved; otherwise the whole
		// element is dropped. The subsidiary attribute appears only when positive.
		if (isDeleted()) {
			if (!isSaved()) {
				return "";
			}
			sb.append(" delete=\"true\"");
		}
		if (getSubsidiary() > 0) {
			sb.append(String.format(Locale.US, " subsidiary=\"%d\"", getSubsidiary()));
		}
		sb.append(">")
			.append(ServerRequestTask.escapeXml(getInstructionText()))
			.append("</instruction>\n");
		return sb.toString();
	}

	public int getSubsidiary() {
		return subsidiary;
	}

	public String getInstructionText() {
		return text;
	}

	public void setSubsidiary(int no) {
		subsidiary = no;
	}

	public void setInstructionText(String text) {
		this.text = text == null ? "" : text;
	}
}
