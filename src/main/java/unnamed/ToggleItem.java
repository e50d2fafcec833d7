/*
 * Checkbox row: onSelect flips checked, which switches the small icon between frames 54 and 55.
 */
package unnamed;

public final class ToggleItem
extends LabeledItem
{
	public boolean checked;
	private String label;

	public ToggleItem(String label, boolean checked) {
		super(SpriteSheet.getSmallIcons());
		this.checked = checked;
		this.label = label;
	}

	protected int getIconFrame()
	{
		return checked ? 54 : 55;
	}

	public int getPadding()
	{
		return 0;
	}

	public String getText()
	{
		return label;
	}

	public void onSelect()
	{
 		checked = !checked;
	}
}
