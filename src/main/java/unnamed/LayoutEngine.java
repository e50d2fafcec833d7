package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * HTML layout engine.
 * Takes the parsed HTML tree and adjusts element locations,
 * text reflow, and word wrapping, table formatting, etc.
 */
public final class LayoutEngine
{
	// State vars
	private HtmlDocument page;
	private int cursorX, cursorY;
	private int lineHeight;
	private int contentHeight;

	// Holds a Hashtable of Boolean objects with attribute values keyed by attribute name.
	// Used to determine which blocks are hidden from view.
	private Hashtable attributes;

	private boolean wrapText = true;
	private boolean allowWrap = true;

	// Cached size of the video placeholder, computed on first use
	public static int videoLabelWidth = 0;

	/**
	 * Calculates layout data for each element of the document's tree.
	 * 
	 * @param doc The document to lay out
	 * @param maxWidth The available width
	 */
	public final HtmlDocument layoutPage( HtmlDocument doc, int maxWidth )
	{
		this.page = doc;
		doc.ready = true;
		try
		{
			doc.initLists();
			doc.size = maxWidth;

			// Leaves a 5 pixel right margin; doc.size keeps the full width.
			maxWidth -= 5;

			// Get the root of the HTML tree
			HtmlElement root = doc.root;
			TextStyle style = new TextStyle();

			// Set state
			this.lineHeight = 0;
			cursorX = 0;
			cursorY = 0;
			doc.initLists();

			// Remove any data that would interfere with the layout calculation
			resetBounds( root );
			removeSpacers( root );

			layoutNode( root, style, 0, maxWidth );

			// Measuring must follow layout, since parent bounds are merged from the final child
			// bounds.
			measureNode( root );

			// Alignment shifts run last because they need each parent's measured width.
			shiftNode( root, 0 ); 

			doc.minX = doc.minY = 0;
			doc.maxX = root.right;
			doc.maxY = root.bottom;
		}
		finally
		{
			// ready is true only while layout runs, even if layout throws.
			doc.ready = false;
		}
		return doc;
	}

	/**
	 * Recursively lays out an HtmlNode and it's child nodes.
	 * 
	 * @param el Root element of the tree
	 * @param style Current text style, for nodes that use it
	 * @param leftMargin The leftmost x coordinate where content may appear
	 * @param maxWidth The maximum content width allowed at this level (relative to the left margin)
	 */
	private void layoutNode( HtmlElement el, TextStyle style, int leftMargin, int maxWidth )
	{
		// Cache the node's type
		byte nodeType = el.type;

		// Store the current style information
		TextStyle curStyle = style.copy();

		// Laying out a node may require adjusting the style (e.g. font, color).
		TagTable.applyTag( el, style );

		// Lay out according to the node type
		switch ( nodeType )
		{
			case 0:
			{
				page.addNode( el );
				el.left = (short)cursorX;
				el.top = (short)cursorY;
				el.right = (short)cursorX;
				el.bottom = (short)cursorY;

				// Layout the node's contents
				layoutChildren( el, style, leftMargin, maxWidth );

				break;
			}

			case 77:
			{
				// A huge width means the text is being measured without a limit; style.wrap skips
				// word wrapping.
				if ( maxWidth > 1000000 )
				{
					style.wrap = true;
				}
				else if ( maxWidth > DeviceInfo.getScreenWidth() - 7 )
				{
					maxWidth = DeviceInfo.getScreenWidth() - 7;
				}

				// Text lines are never narrower than 60 pixels; maxWidth is then made absolute by
				// adding the left margin.
				maxWidth = Math.max( 60, maxWidth );
				maxWidth += leftMargin;

				HtmlElement curEl = el;
				HtmlElement parent = curEl.parent;

				Font font = FontCache.getStyledFont( style.bold, style.italic );
				String source = curEl.text;
				int textWidth;
				int curHeight = font.getHeight();

				if ( !style.wrap && wrapText )
				{
					// Process word wrapping
					boolean forced = false;
					// The first try does not force, so a word that does not fit on a partly filled
					// line moves to a new line rather than being split.
					int h = findBreak( source, font, maxWidth - cursorX, false );
					if ( h == 0 )
					{
						// With text already on the line, wrapping to the next line may let the
						// word fit; at the left margin only a forced split can help.
						if ( leftMargin != cursorX )
						{
							cursorX = leftMargin;
							cursorY += lineHeight;
							lineHeight = 0;
						}
						else
						{
							forced = true;
						}
						h = findBreak( source, font, maxWidth - cursorX, forced );
					}

					if ( h == 0 && !forced )
					{
						h = findBreak( source, font, maxWidth - cursorX, true );
					}

					// Keep looping as long as we're wrapping a string
					while ( h < source.length() && h != -1 )
					{
						// We have new text, so we need to add a node for the text we wrapped
						lineHeight = Math.max( lineHeight, curHeight );

						// Remember where the remaining text starts
						int nextStart = h;

						// Skip all the cr/lfs so they aren't added to the text node
						while ( source.charAt( h - 1 ) == 0x0A )
						{
							--h;

							// This prevents an emtpy linebreak on the first char of the source
							if ( h == 0 )
							{
								break;
							}
						}

						String curText = source.substring( 0, h );

						// Created a new node
						HtmlElement newEl = new HtmlElement( (byte)77, parent );
						newEl.setText( curText );
						newEl.left = (short)cursorX;
						newEl.top = (short)cursorY;

						// Set the new bounding box for this element
						textWidth = font.stringWidth( curText );
						newEl.right = (short)( cursorX + textWidth );
						newEl.bottom = (short)( cursorY + lineHeight );
						// Flag 4 marks the new node as laid out so layoutChildren will not lay it
						// out again.
						newEl.setFlag( 4, true );

						// Find the position of the node to insert this text before
						int curPosition = 0;
						// Searches from the end for the original text node; new lines are inserted
						// before it, so earlier lines stay in reading order.
						for ( int j = parent.children.size() - 1; j >= 0; --j )
						{
							// Compare nodes
							if ( (HtmlElement)parent.children.elementAt( j ) == curEl )
							{
								// Found it
								curPosition = j;
								break;
							}
						}

						// Insert the new child node
						parent.children.insertElementAt( newEl, curPosition );

						// Move onto the next line
						cursorX = leftMargin;
						cursorY += lineHeight;
						lineHeight = 0;

						// Keep tabs on the rest of the text that hasn't been laid out yet
						source = source.substring( nextStart );

						// Move to the next text to be wrapped
						h = findBreak( source, font, maxWidth - cursorX, true );
					}

					// Trim the parent of any empty space
					parent.children.trimToSize();

					// Set the remaining text as the main text
					curEl.setText( source );
				}

				// Calculate size of remaining text
				textWidth = font.stringWidth( source );
				int h = curHeight;
				// Without wrapping, text wider than the space is treated as a block whose height
				// grows with the overflow. Example: height 12, width 300, space 100 gives 36.
				if ( !wrapText && textWidth > maxWidth - leftMargin && !style.wrap )
				{
					h = ( curHeight * textWidth ) / ( maxWidth - leftMargin );
					textWidth = maxWidth - leftMargin;
				}

				lineHeight = Math.max( lineHeight, h );

				// Set the bounds of this node
				curEl.left = (short)cursorX;
				curEl.top = (short)cursorY;
				curEl.right = (short)( cursorX + textWidth );
				curEl.bottom = (short)( cursorY + h );
				curEl.setFlag( 4, true );

				// Move to the next cursorX location
				cursorX += textWidth;

				break;
			}

			case 33:
			{
				// Get image reference
				Image image;

				// Remember each image element once
				if ( !page.items.contains( el ) )
				{
					page.items.addElement( el );
					page.items.trimToSize();
				}

				int margin = HtmlElement.getIntAttr( el, 10, 0 );

				String src = HtmlElement.getStringAttr( el, 8, "" );

				// Try to create an image from the src data...
				// if we can create an image, get the dimensions
				// from the image obj.

				int w = 0, h = 0;

				if ( ( image = ImageCache.getImage( src ) ) != null )
				{
					// Get the dimensions
					w = image.getWidth();
					h = image.getHeight();
				}
				else
				{
					// Establish some defaults
					int defaultWidth = ( el.style != null ) ? el.style.width : 1;
					defaultWidth = ( defaultWidth <= 0 ) ? 1 : defaultWidth;
					h = HtmlElement.getIntAttr( el, 4, ( el.style != null ) ? el.style.height : 1 );
					h = ( h <= 0 ) ? 1 : h;

					// Percentage widths are stored as negative values
					int widthAttr = HtmlElement.getIntAttr( el, 3, defaultWidth );
					// Percentages are stored as values below -1; -1 is left out and keeps the
					// default width.
					if ( widthAttr < -1 )
					{
						w = -widthAttr * maxWidth / 100;
					}
					else
					{
						w = ( widthAttr > 0 ) ? widthAttr : defaultWidth;
					}

					// Use the height for both dimensions if no width is set
					if ( w == 1 && defaultWidth == 1 && h > 1 )
					{
						w = h;
					}

					// Limit image size to screen size -10 (border size)
					w = Math.min( w, DeviceInfo.getScreenWidth() - 10 );
					h = Math.min( h, DeviceInfo.getScreenHeight() - 10 );
				}

				int attrWidth = w;
				int attrHeight = h;

				// An image with no usable size and no width attribute gets the screen width minus
				// 10 stored as its width.
				if ( attrWidth <= 5 && HtmlElement.getIntAttr( el, 3, 0 ) == 0 )
				{
					attrWidth = DeviceInfo.getScreenWidth() - 10;
				}

				if ( attrHeight <= 5 && HtmlElement.getIntAttr( el, 4, 0 ) == 0 )
				{
					// The height fallback uses the screen width minus 10, not the height.
					attrHeight = DeviceInfo.getScreenWidth() - 10;
				}

				// Sizes are written back only when both are over 5, so later layouts of the same
				// element find them as attributes.
				if ( attrWidth > 5 && attrHeight > 5 )
				{
					HtmlElement.setIntAttribute( el, (byte)3, attrWidth );
					HtmlElement.setIntAttribute( el, (byte)4, attrHeight );
				}

				// Make room for the border
				margin <<= 1;

				// Determine image width
				int width = w + margin;
				int height = h + margin;

				if ( image == null )
				{
					// No image, so use alt text
					String altText = HtmlElement.getStringAttr( el, 6, "" );
					Font f = FontCache.getStyledFont( false, false );

					// Check for alternate text when there is no image
					if ( altText.length() > 0 )
					{
						// Add padding
						width = Math.max( width, 2 + f.stringWidth( altText ) );
						height = Math.max( height, 2 + f.getHeight() );
					}
				}

				// Set the size of the cell and line height
				lineHeight = Math.max( lineHeight, height );

				el.left = (short)cursorX;
				el.top = (short)cursorY;
				el.right = (short)( cursorX + width );
				el.bottom = (short)( cursorY + height );

				// Move to the next cursorX location
				cursorX += width;

				// Tall images end the current line
				if ( height > 25 )
				{
					newLine( leftMargin );
				}

				break;
			}

			case 8:
			case 70:
			{
				// Line break
				Font f = FontCache.getStyledFont( false, false );
				lineHeight = Math.max( lineHeight, f.getHeight() );
				newLine( leftMargin );
				break;
			}

			case 30:
			{
				// Cap at 50 pixels max
				int height = Math.min( 50, HtmlElement.getIntAttr( el, 0, 1 ) );

				newLine( leftMargin );
				cursorY += 2;

				// Set the size
				el.left = (short)cursorX;
				el.top = (short)cursorY;
				el.right = (short)( cursorX + maxWidth );
				el.bottom = (short)( cursorY + height );

				cursorY += height + 2;
				break;
			}

			case 57:
			{
				// New table to lay out
				layoutTable( el, style, leftMargin, maxWidth );
				break;
			}

			case 44:
			case 68:
			{
				// Indented blocks
				layoutIndented( el, style, leftMargin, maxWidth );
				break;
			}

			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			{
				newLine( leftMargin );
				el.left = (short)cursorX;
				el.top = (short)cursorY;
				layoutChildren( el, style, leftMargin, maxWidth );
				el.right = (short)cursorX;
				el.bottom = (short)( cursorY + lineHeight );
				newLine( leftMargin);
				break;
			}

			case 45:
			{
				newLine( leftMargin);
				el.left = (short)cursorX;
				el.top = (short)cursorY;
				cursorX += 10;
				layoutChildren( el, style, leftMargin, maxWidth );
				el.right = (short)cursorX;
				el.bottom = (short)( cursorY + lineHeight );
				newLine( leftMargin);
				break;
			}

			case 17:
			{
				// Block element: starts and ends on its own line
				Font f = FontCache.getStyledFont( false, false );
				lineHeight = Math.max( lineHeight, f.getHeight() );

				newLine( leftMargin);
				layoutChildren( el, style, leftMargin, maxWidth );
				newLine( leftMargin);
				break;
			}

			case 78:
			{
				// Check to see if rendering of this element depends on attributes
				String name = HtmlElement.getStringAttr( el, 7, null );
				if ( attributes != null && name != null )
				{
					if ( attributes.containsKey( name ) )
					{
						// Attribute value true clears flag 2 and false sets it; when flag 2 ends
						// up clear, the children are replaced by the text of attribute 18.
						el.setFlag( 2, !( (Boolean)attributes.get( name ) ).booleanValue() );
					}
				}

				// Lay out according to conditional flag
				if ( el.hasFlag( 2 ) )
				{
					page.addNode( el );
				}
				else
				{
					HtmlElement newEl;

					// If false, then layout the alternate text
					name = HtmlElement.getStringAttr( el, 18, "" );
					newEl = new HtmlElement( (byte)77, el );
					newEl.setText( name );
					el.children.removeAllElements();
					el.children.addElement( newEl );
					el.children.trimToSize();
				}

				// Lay out any children
				layoutChildren( el, style, leftMargin, maxWidth );
				break;
			}

			case 21:
			{
				// Lay out any children
				layoutChildren( el, style, leftMargin, maxWidth );
				break;
			}

			case 34:
			{
				page.addNode( el );
				layoutRule( el, leftMargin, maxWidth );
				break;
			}

			case 60:
			{
				page.addNode( el );
				layoutBox( el, style, leftMargin, maxWidth );
				break;
			}

			case 50:
			{
				// Adds a small horizontal margin around the element
				Font f = FontCache.getStyledFont( false, false );
				lineHeight = Math.max( lineHeight, f.getHeight() );
				cursorX += 3;
			}
			// Lay out any children
			default:
			{
				layoutChildren( el, style, leftMargin, maxWidth );

				if (nodeType == 50)
				{
					cursorX += 3;
				}
				break;
			}
			case 79:
			{
				layoutWidget( el, leftMargin );
				break;
			}
			case 72:
			case 43:
			case 73:
			{
				layoutVideo( el, leftMargin );
				break;
			}
			case 54:
			case 74:
			case 75:
			{
				break;
			}
		}

		// Restore the old style information
		style.copyFrom( curStyle );
	}

	/**
	 * Recursively calculates location information for an element's children 
	 * 
	 * @param el The parent element
	 * @param style Current text style, for nodes that use it
	 * @param leftMargin The leftmost x coordinate where content may appear
	 * @param maxWidth The maximum content width allowed at this level (relative to the left margin)
	 */
	private void layoutChildren( HtmlElement el, TextStyle style, int leftMargin, int maxWidth )
	{
		// Cache the children vector
		Vector v = el.children;

		// Iterate through all the children of this tree
		// layout each sub-child
		for ( int i = 0; i < v.size(); ++i )
		{
			HtmlElement child = (HtmlElement)v.elementAt( i );

			// Check to see that this node hasn't already been laid out
			if ( !child.hasFlag( 4 ) )
			{
				layoutNode( child, style, leftMargin, maxWidth );
			}
		}
	}

	/**
	 * Recursively merges the bounds of the children into each element
	 * and registers link elements.
	 */
	private HtmlElement measureNode( HtmlElement el )
	{
		// Grab this node's children
		Vector children = el.children;

		if ( children.isEmpty() )
		{
			registerLink( el );
			return el;
		}
		else
		{
			boolean calculateAABB = false;
			if ( el.type == 21 ||
					el.type == 0 ||
					el.type == 2 ||
					el.type == 10 ||
					el.type == 78 ||
					el.type == 41 ||
					el.type == 17 ||
					el.type == 50 )
			{
				calculateAABB = true;
			}

			// Reset the bounding box so it is computed from the children only
			if ( calculateAABB )
			{
				el.top = Short.MAX_VALUE;
				el.bottom = Short.MIN_VALUE;
				el.left = Short.MAX_VALUE;
				el.right = Short.MIN_VALUE;
			}

			int margin = 0, spacing = 0;

			// Calculate the node's size by merging the bounds of it's children
			int i = 0;
			int limit = children.size();
			while ( i < limit )
			{
				HtmlElement child = measureNode( (HtmlElement)children.elementAt( i ) );

				el.left = (short)Math.min( el.left, child.left );
				el.top = (short)Math.min( el.top, child.top );
				el.right = (short)Math.max( el.right, child.right );
				el.bottom = (short)Math.max( el.bottom, child.bottom );

				// Tables get extra room on the right for border and spacing
				if ( el.type == 0x39 )
				{
					if ( el.children.size() > 0 )
					{
						HtmlElement curEl = (HtmlElement)el.children.elementAt( el.children.size() - 1 );

						// Only when the last child reaches the right edge is room added for
						// spacing and twice the margin. This check repeats once for each child.
						if ( curEl.right == el.right )
						{
							margin = Math.min( 50, HtmlElement.getIntAttr( el, 10, 0 ) );
							spacing = Math.min( 50, HtmlElement.getIntAttr( el, 11, 1 ) );

							el.right += spacing + ( margin << 1 ) + 1;
						}
					}
				}
				i++;
			}
		}

		registerLink( el );
		return el;
	}

	/**
	 * Lays out a table: normalizes rows and cells, builds the cell lattice,
	 * computes the column widths and positions every cell.
	 */
	private void layoutTable( HtmlElement table, TextStyle style, int leftMargin, int maxWidth )
	{
		newLine( leftMargin );

		int styleWidth = ( table.style == null ) ? 0 : table.style.width;

		// Attributes are capped at 50 pixels
		int margin = Math.min( 50, HtmlElement.getIntAttr( table, 10, 0 ) );
		int border = Math.min( 50, HtmlElement.getIntAttr( table, 12, 1 ) );
		int spacing = Math.min( 50, HtmlElement.getIntAttr( table, 11, 1 ) );

		// Get preset width; percentages are stored as negative values
		int w = HtmlElement.getIntAttr( table, 3, 0 );

		if ( w < -1 )
		{
			w = -w * maxWidth / 100;
		}

		// Use style to override actual attribute
		if ( styleWidth > 0 )
		{
			w = styleWidth;
		}

		flattenChildren( table );

		int cols = 1;
		int rows;
		int[] colScale;

		Vector cells;
		Vector children = table.children;

		rows = children.size();
		colScale = new int[ rows ];
		for ( int i = 0; i < rows; ++i )
		{
			HtmlElement child = (HtmlElement)children.elementAt( i );
			// Anything that is not a row is wrapped in a new implied row so every table child is a
			// row from here on.
			if ( child.type != 0x41 )
			{
				// Create implied row tag
				HtmlElement newChild = new HtmlElement( (byte)0x41, table );
				newChild.children.addElement( child );
				children.setElementAt( newChild, i );
				child = newChild;
			}

			// Gather cells for columns
			int size = 0;
			cells = child.children;
			int n = cells.size();
			for ( int j = 0; j < n; ++j )
			{
				HtmlElement td = (HtmlElement)cells.elementAt( j );

				// Default col span
				int span = HtmlElement.getIntAttr( td, 14, 1 );
				// A span of zero or less is stored as 1, but the value already read is still added
				// to this row's total.
				if ( span <= 0 )
				{
					HtmlElement.setIntAttribute( td, (byte)0x0E, 1 );
				}

				size += span;
			}
			colScale[ i ] = size;
			cols = Math.max( cols, size );
		}

		// Normalize the column spans of each row
		for ( int i = 0; i < rows; ++i )
		{
			boolean centered = false;
			boolean colSpanned = false;

			cells = ( (HtmlElement)children.elementAt( i ) ).children;

			int size = cells.size();
			// A 0x3E cell takes every column not used by the other cells of its row, assuming
			// those have span 1. Example: cols 4, 2 cells gives 3.
			int range = cols - ( size - 1 );
			int spans = 0;

			for ( int j = 0; j < size; ++j )
			{
				HtmlElement cell = (HtmlElement)cells.elementAt( j );
				if ( cell.type == 0x3E )
				{
					// Fill up a full row with this cell
					centered = true;
					HtmlElement.setIntAttribute( cell, (byte)0x0E, range );
				}
				else if ( cell.type != 0x3B )
				{
					colSpanned = true;
				}
				spans += HtmlElement.getIntAttr( cell, 14, 1 );
			}

			// Rows without a 0x3E cell but with some cell of another type than 0x3B give those
			// cells the full column count; the shrink step below then fits them.
			if ( !centered && colSpanned )
			{
				spans = 0;
				for ( int j = 0; j < size; ++j )
				{
					// Set up the default colSpan
					HtmlElement cell = (HtmlElement)cells.elementAt( j );
					if ( cell.type != 0x3b )
					{
						HtmlElement.setIntAttribute( cell, (byte)0x0e, cols );
					}
					spans += HtmlElement.getIntAttr( cell, 14, 1 );
				}
			}

			// Reduces spans from left to right until their sum equals cols, never taking a span
			// below 1. Example: spans 3 and 3 with cols 4 give excess 2, so the first becomes 1.
			if ( spans > cols )
			{
				// Shrink spans until the row fits
				int excess = spans - cols;
				for ( int j = 0; j < size; ++j )
				{
					HtmlElement cell = (HtmlElement)cells.elementAt( j );

					spans = HtmlElement.getIntAttr( cell, 14, 1 );
					if ( spans > 1 )
					{
						int newSpan = Math.max( 1, spans - excess );
						excess -= spans - newSpan;
						HtmlElement.setIntAttribute( cell, (byte)0x0e, newSpan );
					}
				}
			}
		}

		HtmlElement[][] lattice = new HtmlElement[ cols ][ rows ];
		for ( int i = 0; i < rows; ++i )
		{
			cells = ( (HtmlElement)children.elementAt( i ) ).children;
			int size = 0;
			// Stops at cols so spans that were not shrunk enough cannot index past the lattice.
			for ( int j = 0; j < cells.size() && size < cols; ++j )
			{
				HtmlElement cell = (HtmlElement)cells.elementAt( j );

				int colSpan = HtmlElement.getIntAttr( cell, 14, 1 );
				int rowSpan = HtmlElement.getIntAttr( cell, 13, 1 );

				for ( int k = 0; k < colSpan && size < cols; ++k, ++size )
				{
					// A slot already taken by a rowspan from a row above is skipped, and the cell
					// takes the next free one.
					if ( lattice[ size ][ i ] == null )
					{
						lattice[ size ][ i ] = cell;

						// A rowspan reaching past the last row overruns the lattice; the exception
						// ends filling for that cell and the slots already set stay.
						try
						{
							// Occupy the slots of the following rows this cell spans
							for ( int m = 1; m < rowSpan; ++m )
							{
								lattice[ size ][ i + m ] = cell;
							}
						}
						catch ( Exception e )
						{
						}
					}
					else
					{
						// push off cell
						--k;
					}
				}
			}
		}

		// Any nonzero margin is treated as 1 pixel in the table geometry.
		if ( margin > 0 )
		{
			margin = 1;
		}

		// outer separates the table edge from the first or last cell, inner separates adjacent
		// cells; inner counts the border twice, once per cell.
		int outer = ( margin << 1 ) + spacing + border;
		int inner = ( margin << 1 ) + spacing + ( border << 1 );

		// Compute initial column widths
		int[] columnWidths = computeColumnWidths(
				lattice,
				style,
				w,
				cols,
				rows,
				outer,
				inner );

		// computeColumnWidths leaves the table content width in contentHeight, so this must be
		// read after that call.
		int tableWidth = contentHeight;

		int maxColHeight = 0;
		int previousY = cursorY;

		// Set the bounds of the table
		table.left = (short)leftMargin;
		table.top  = (short)previousY;

		int topY = previousY + outer;
		for ( int row = 0; row < rows; ++row )
		{
			int rowBottom = topY;

			// Remember the current leftmost position along the insertion row
			int rowLeftX = leftMargin + outer;

			for ( int col = 0; col < cols; ++col )
			{
				HtmlElement cell = lattice[ col ][ row ];
				// Flag 4 skips a rowspan cell already placed in an earlier row.
				if ( cell != null && !cell.hasFlag( 4 ) )
				{
					int colSpan = HtmlElement.getIntAttr( cell, 14, 1 );
					int cellX = rowLeftX;
					int cellY = topY;

					int spanWidth = 0;
					for ( int k = 0; k < colSpan; ++k )
					{
						spanWidth += columnWidths[ col + k ];
					}
					// A spanning cell also covers the gaps between the columns it spans.
					int curWidth = spanWidth + inner * ( colSpan - 1 );

					cursorX = cellX;
					cursorY = cellY;
					int startCellY = cellY;

					// Layout the table cell
					layoutNode( cell, style, cellX, curWidth );
					// maxColHeight carries across the cells of one row and is reset per row, so a
					// later cell's bottom is at least as tall as earlier ones.
					maxColHeight = Math.max( maxColHeight, cursorY - startCellY + lineHeight );

					cell.left = (short)cellX;
					cell.top = (short)cellY;
					cell.right = (short)( cellX + curWidth );
					cell.bottom = (short)( cellY + maxColHeight );

					rowBottom = Math.max( rowBottom, cell.bottom );
					cell.setFlag( 4, true );

					// Advance past spanned columns
					if ( colSpan > 1 )
					{
						col += colSpan - 1;
					}
					// The outer gap follows the last column, the inner gap follows every other
					// column.
					rowLeftX += curWidth + ( col == cols - 1 ? outer : inner );
				}
				else
				{
					// A column taken by a rowspan cell from a row above is passed over
					rowLeftX += columnWidths[ col ] + ( col == cols - 1 ? outer : inner );
				}
			}

			// Stretch all cells of the row to the row height
			HtmlElement firstCell = null;
			for ( int col = 0; col < cols; ++col )
			{
				HtmlElement cell = lattice[ col ][ row ];
				if ( cell != null )
				{
					cell.bottom = (short)rowBottom;

					if ( firstCell == null )
					{
						firstCell = cell;
					}
				}
			}

			// Copy the row's vertical extent onto its row element
			if ( firstCell != null )
			{
				int childCount = children.size();
				for ( int i = 0; i < childCount; ++i )
				{
					HtmlElement rowEl = (HtmlElement)children.elementAt( i );
					if ( rowEl.type == 0x41 )
					{
						cells = rowEl.children;
						boolean found = false;
						int cellCount = cells.size();
						for ( int j = 0; j < cellCount; ++j )
						{
							HtmlElement cell = (HtmlElement)cells.elementAt( j );
							// Finds the row element whose cells include the first lattice cell of
							// this row and gives it that row's top and bottom.
							if ( cell != null && ( cell.type == 0x3B || cell.type == 0x3E ) && firstCell == cell )
							{
								found = true;
								break;
							}
						}
						if ( found )
						{
							rowEl.top = firstCell.top;
							rowEl.bottom = firstCell.bottom;
							break;
						}
					}
				}
			}

			topY = rowBottom + ( ( row == rows - 1 ) ? outer : inner );
			maxColHeight = 0;
		}

		this.cursorX = leftMargin;
		this.cursorY = topY;
		lineHeight = 0;

		// Set the bounds of the table
		table.right = (short)( leftMargin + tableWidth + ( outer << 1 ) + inner * ( cols - 1 ) );
		table.bottom = (short)( this.cursorY - 1 );
	}

	/**
	 * Computes the width of each table column. Also stores the resulting
	 * table content width in contentHeight.
	 */
	private int[] computeColumnWidths( HtmlElement[][] lattice, TextStyle style, int maxWidth,
			int cols, int rows, int margin, int spacing )
	{
		// Cap max size
		final int MAX_HEIGHT = 0x5DC;
		final int MIN_COL_WIDTH = 20;

		// Removes the outer margins and the gaps between columns. Example: margin 3, spacing 4, 3
		// columns gives 100 - (6 + 8) = 86.
		maxWidth -= ( margin << 1 ) + ( cols - 1 ) * spacing;
		if ( maxWidth < 0 )
		{
			maxWidth = 0;
		}

		// Guards the division below when the table has no columns.
		int divisor = ( cols == 0 ) ? 1 : cols;
		maxWidth = Math.max( MIN_COL_WIDTH, maxWidth );
		int colWidth = maxWidth / divisor;

		int[][] height = new int[ cols ][];
		int[][] width = new int[ cols ][];
		for ( int i = 0; i < cols; ++i )
		{
			height[ i ] = new int[ rows ];
			width [ i ] = new int[ rows ];
		}

		int spotWidth  [] = new int[cols];

		// Measuring cells moves the shared cursor; it is saved here and restored after the
		// measuring pass.
		int oldcursorX = cursorX;
		int oldcursorY = cursorY;
		int oldlineHeight = lineHeight;

		for ( int i = 0; i < rows; ++i )
		{
			for ( int j = 0; j < cols; ++j )
			{
				resetBounds( lattice[ j ][ i ] );
			}
		}

		int maxRowWidth = 0;
		for ( int i = 0; i < rows; ++i )
		{
			int rowTotal = 0;
			for ( int j = 0; j < cols; ++j )
			{
				HtmlElement cell = lattice[ j ][ i ];
				if ( cell == null )
				{
					continue;
				}

				int colSpan = HtmlElement.getIntAttr( cell, 14, 1 );
				if ( colSpan > 1 )
				{
					// j moves to the last spanned column, so widths and weights are written from j
					// back to startColumn.
					j += colSpan - 1;
				}
				if ( j >= cols )
				{
					continue;
				}
				if ( colSpan <= 0 )
				{
					colSpan = 1;
				}

				// Get the widths
				int cellWidth = HtmlElement.getIntAttr( cell, 3,
						cell.style == null ? 0 : cell.style.width );
				if ( cellWidth < -1 )
				{
					cellWidth = 0;
				}

				int share = cellWidth / colSpan;
				spotWidth[ j ] = Math.max( spotWidth[ j ], share );
				int startColumn = j - colSpan + 1;

				// Process the column
				int measured = 0;
				boolean reset = wrapText;

				if ( cellWidth > 0 )
				{
					// Set sizes based on cell width
					for ( int k = j; k >= startColumn; --k )
					{
						width [ k ][ i ] = share;
					}
				}
				else
				{
					// Layout the cell
					cursorX = 0;
					cursorY = 0;
					lineHeight = 0;
					// Measuring with wrapping turned off when allowWrap is set yields each cell's
					// unwrapped natural width.
					wrapText = !allowWrap;

					layoutNode( cell, style, 0, colWidth * colSpan );
					measureNode( cell );

					// Remember whether to reset the bounds
					measured = 1;
				}

				int w = cell.right - cell.left;
				if ( w < cellWidth )
				{
					w = cellWidth;
				}

				// wrapText was changed only for the measuring layout; it is restored before the
				// next cell so the real layout uses the caller's setting.
				wrapText = reset;

				// Measuring marked the cell and its children as laid out; clearing the bounds and
				// flags lets layoutTable lay the cell out again.
				if ( measured != 0 )
				{
					resetBounds( cell );
				}
				rowTotal += w;

				int weightWidth = colWidth;
				// Widths from reset bounds are negative or huge; those fall back to the even
				// column share.
				if ( w < 30000 && w > 0 )
				{
					weightWidth = w;
				}

				int h = cell.bottom - cell.top;
				if ( h < 0 )
				{
					// A negative height means the cell kept its reset bounds (Short.MIN/MAX), so
					// the cursor depth after layout is used instead.
					h = cursorY;
				}

				// The cell's area serves as the column weight
				h *= weightWidth;
				h /= colSpan;

				for ( int k = j; k >= startColumn; --k )
				{
					height[ k ][ i ] = h;
				}
			}
			maxRowWidth = Math.max( maxRowWidth, rowTotal );
		}

		cursorX = oldcursorX;
		cursorY = oldcursorY;
		lineHeight = oldlineHeight;

		for ( int i = 0; i < rows; ++i )
		{
			for ( int j = 0; j < cols; ++j )
			{
				resetBounds( lattice[ j ][ i ] );
			}
		}

		if ( maxRowWidth > maxWidth )
		{
			maxWidth = maxRowWidth;
		}

		int usedPoints = 0;
		int[] fitWeight = new int[ cols ];
		for ( int i = 0; i < cols; ++i )
		{
			if ( spotWidth[ i ] == 0 )
			{
				// Find the weight for this column
				int weight = 1;
				for ( int j = 0; j < rows; ++j )
				{
					weight += height[ i ][ j ];
				}
				fitWeight[ i ] = weight;
				usedPoints += weight;
			}
			else
			{
				// Columns with a fixed width take their share out of the space left for the
				// automatic columns, which never drops below MIN_COL_WIDTH.
				if ( ( maxWidth -= spotWidth[ i ] ) < MIN_COL_WIDTH )
				{
					maxWidth = MIN_COL_WIDTH;
				}
			}
		}

		if ( usedPoints <= 0 )
		{
			usedPoints = 1;
		}

		// Calculate the widths in 1/8 pixel units
		int[] columnWidths = new int[ cols ];
		int colTotal = 0;
		for ( int i = 0; i < cols; ++i )
		{
			if ( spotWidth[ i ] == 0 )
			{
				// Shifting left by 3 keeps three fractional bits so small weights are not
				// truncated to zero. Example: maxWidth 100, weight 3 of 10 gives (100 * 3 << 3) /
				// 10 = 240, i.e. 30 px.
				columnWidths[ i ] = (int)( ( (long)maxWidth * fitWeight[ i ] << 3 ) / usedPoints );
				colTotal += columnWidths[ i ];
			}
			else
			{
				colTotal += spotWidth[ i ] << 3;
			}
		}
		colTotal >>= 3;

		if ( colTotal == 0 )
		{
			colTotal = 1;
		}
		if ( maxRowWidth < colTotal )
		{
			maxRowWidth = colTotal;
		}

		// Scale the automatic columns to the table width
		for ( int i = 0; i < cols; ++i )
		{
			if ( spotWidth[ i ] == 0 )
			{
				// Converts 1/8-pixel widths back to pixels scaled to maxRowWidth, rounding to
				// nearest by adding colTotal/2 before dividing. Example: columnWidths 400 (50 px),
				// maxRowWidth 120, colTotal 100 gives (6000 + 50) / 100 = 60.
				spotWidth[ i ] = ( ( columnWidths[ i ] * maxRowWidth >> 3 ) + ( colTotal >> 1 ) ) / colTotal;
			}
		}
		// contentHeight carries the table content width back to layoutTable, capped at 1500
		// pixels.
		contentHeight = maxRowWidth > MAX_HEIGHT ? MAX_HEIGHT : maxRowWidth;

		return spotWidth;
	}

	/**
	 * Flattens the table structure so that the table only holds row elements
	 * and rows only hold cell elements.
	 */
	private static void flattenChildren( HtmlElement root )
	{
		int insertAt;
		HtmlElement el;
		Vector children = root.children;

		// Replace grouping elements by their children
		for ( int i = 0; i < children.size(); ++i )
		{
			el = (HtmlElement)children.elementAt( i );

			switch ( el.type )
			{
				case 0x3F:
				case 0x3A:
				case 0x3D:
					// The grouping element's children are inserted in its place; i is not advanced
					// past them, so nested groups are flattened too.
					children.removeElementAt( i );
					insertAt = i;
					for ( int j = el.children.size() - 1; j >= 0; --j )
					{
						children.insertElementAt( (HtmlElement)el.children.elementAt( j ), insertAt );
					}
					break;
			}
		}

		// Remove any unnecessary tags
		for ( int i = children.size() - 1; i >= 0; --i )
		{
			el = (HtmlElement)children.elementAt( i );
			switch ( el.type )
			{
				case 0x41:
					flattenChildren( el );
					break;

				case 0x3E:
				case 0x3B:
					break;

				default:
					children.removeElementAt( i );
					break;
			}
		}
	}

	/**
	 * Recursively removes elements of type 0x1D from the tree.
	 */
	private static void removeSpacers( HtmlElement root )
	{
		// Walk the tree of elements
		Vector children = root.children;

		for ( int i = 0; i < children.size(); ++i )
		{
			HtmlElement child = (HtmlElement)children.elementAt( i );
			if ( child.type == 0x1D )
			{
				// After a removal the next sibling takes index i, so i is stepped back to look at it.
				children.removeElementAt( i-- );
			}
			else
			{
				removeSpacers( child );
			}
		}
	}

	/**
	 * Lays out an indented block; nested indented blocks are indented further.
	 */
	private void layoutIndented( HtmlElement el, TextStyle style, int leftMargin, int maxWidth )
	{
		final int INDENT = 20;

		// Make sure this elements position is aligned to the left-hand side
		newLine( leftMargin );

		el.left = (short)cursorX;
		el.top = (short)cursorY;

		// Remove any text nodes that hold only spaces
		Vector children = el.children;
		for ( int i = children.size() - 1; i >= 0; --i )
		{
			HtmlElement child = (HtmlElement)children.elementAt( i );
			if ( child.type == 0x4D )
			{
				String curString;
				String text = child.text;
				curString = text;
				// Text nodes that hold only spaces are dropped so they do not add empty indented
				// lines.
				if ( text.length() > 0 && ( text.startsWith( " " ) || text.endsWith( " " ) ) )
				{
					// Check for spaces
					curString = text.trim();
				}

				if ( curString.length() == 0 )
				{
					children.removeElementAt( i );
				}
			}
		}

		children.trimToSize();

		// Lay out any indented text according to style
		for ( int i = 0; i < children.size(); ++i )
		{
			HtmlElement child = (HtmlElement)children.elementAt( i );

			// Look for child elements
			switch ( child.type )
			{
				case 0x2C:
				case 0x44:
					layoutIndented( child, style, leftMargin + INDENT, maxWidth - INDENT );
					break;

				default:
				{
					// Indent normal text
					cursorX = leftMargin + INDENT;
					Vector grandChildren = child.children;

					for ( int j = 0; j < grandChildren.size(); ++j )
					{
						HtmlElement element = (HtmlElement)grandChildren.elementAt( j );
						// Every child of a nested item starts on its own indented line.
						if ( !element.hasFlag( 0x4 ) )
						{
							layoutNode( element, style, leftMargin + INDENT, maxWidth - INDENT );
							cursorX = leftMargin + INDENT;
							cursorY += lineHeight;
							lineHeight = 0;
						}
					}
					break;
				}
			}
		}

		newLine( leftMargin );

		// Set the bounds for the block
		el.right = (short)( leftMargin + maxWidth );
		el.bottom = (short)cursorY;
	}

	/**
	 * Lays out an inline box element with a width and height.
	 *
	 * @param el The element
	 * @param x The left margin
	 * @param maxWidth The available width
	 */
	private void layoutRule( HtmlElement el, int x, int maxWidth )
	{
		// Process options
		int width = HtmlElement.getIntAttr( el, 3, 1 );
		int height = HtmlElement.getIntAttr( el, 4, 1 );

		// -1 fills the rest of the current line; values below -1 are percentages of maxWidth.
		if ( width == -1 )
		{
			// Width is to fit on this line
			width = maxWidth - ( cursorX - x ) - 1;
		}
		else if ( width < -1 )
		{
			// Handle percentage widths
			width = -width * maxWidth / 100;
		}

		// Rules narrower than 35 take the whole line minus 3; the minimum below covers a line
		// itself under 38 pixels.
		if ( width < 35 )
		{
			width = maxWidth - 3;
		}

		// Enforce a minimum width and height
		if ( width < 35 )
		{
			width = 35;
		}
		if ( height < 5 )
		{
			height = FontCache.getStyledFont( false, false ).getHeight() + 2;
		}

		// Copy any default text
		if ( el.text.length() == 0 )
		{
			el.setText( HtmlElement.getStringAttr( el, 16, "" ) );
		}

		lineHeight = Math.max( lineHeight, height );

		// Add padding
		el.left = (short)( cursorX + 1 );
		el.top = (short)cursorY;
		el.right = (short)( cursorX + width );
		el.bottom = (short)( cursorY + height );

		cursorX += width;

		// Add padding
		cursorX += 5;
	}

	/**
	 * Lays out a bordered box object on its own lines.
	 */
	private void layoutBox( HtmlElement el, TextStyle style, int leftMargin, int maxWidth )
	{
		Vector children = el.children;

		// Copy the text of a single child
		if ( children.size() == 1 && el.text.length() != 0 )
		{
			el.setText( ( (HtmlElement)children.elementAt( 0 ) ).text );
		}
		else if ( children.size() == 1 && el.text.length() == 0 )
		{
			HtmlElement onlyChild = (HtmlElement)children.elementAt( 0 );
			el.text = onlyChild.text;

			children.removeAllElements();
			children.addElement( onlyChild );
		}

		cursorY += 3;
		newLine( leftMargin );

		// Add padding
		el.left = (short)( cursorX + 1 );
		el.top = (short)cursorY;

		cursorX += 3;

		if ( !children.isEmpty() )
		{
			layoutChildren( el, style, leftMargin + 3, maxWidth - 6 );
		}

		// Boxes are at least 40 pixels high.
		lineHeight = Math.max( lineHeight, 40 );

		// Add padding
		el.right = (short)( leftMargin + maxWidth - 2 );
		el.bottom = (short)( cursorY + lineHeight );

		cursorY += 3;
		newLine( leftMargin );
	}

	/**
	 * Moves the cursor to the start of the next line.
	 *
	 * @param leftMargin The x coordinate of the new line
	 */
	private void newLine( int leftMargin )
	{
		cursorX = leftMargin;
		cursorY += lineHeight;
		lineHeight = 0;
	}

	/**
	 * Clears the laid-out flag of the passed element and recursively
	 * resets the AABB of its descendants.
	 */
	private static void resetBounds( HtmlElement el )
	{
		if ( el == null )
		{
			return;
		}

		el.setFlag( 4, false );

		HtmlElement child;
		Vector children = el.children;
		int size = children.size();

		for ( int i = 0; i < size; ++i )
		{
			child = (HtmlElement)children.elementAt( i );

			// Reset AABB
			child.left = child.top = Short.MAX_VALUE;
			child.right = child.bottom = Short.MIN_VALUE;
			resetBounds( child );
		}
	}

	/**
	 * Grows the current line height to at least the given height.
	 */
	private void extendLineHeight( int h )
	{
		lineHeight = Math.max( lineHeight, h );
	}

	/**
	 * Finds a word breaking point within a String.
	 * Returns -1 if the whole string fits, 0 if no break could be found.
	 */
	static int findBreak( String source, Font curFont, int maxWidth, boolean force )
	{
		// Long or wide text, or a forced break, is scanned character by character; short text that
		// fits breaks only after a line feed.
		if ( force || source.length() >= 30 || curFont.stringWidth( source ) >= maxWidth )
		{
			char c;
			int spaceIdx = 0;
			int breakIdx = 0;
			int width = 0;
			int length = source.length();

			for ( int i = 0; i < length; ++i )
			{
				// Test the current char to see where the break should go
				c = source.charAt( i );

				width += curFont.charWidth( c );
				// A carriage return or line feed within the fitting width ends the line just after
				// it.
				if ( width <= maxWidth )
				{
					if ( c == ' ' || c == '@' )
					{
						// Remember the previous space
						spaceIdx = i;
					}
					else if ( c == 0x0D || c == 0x0A )
					{
						// Found line break return location
						return i + 1;
					}
					else
					{
						// Possible break location
						breakIdx = i;
					}
				}
				else if ( spaceIdx > 0 )
				{
					// Breaks just after the last space or '@' that fit; a space at the very end
					// keeps its own index so at least one character stays for the remainder.
					return ( ++spaceIdx == length ) ? --spaceIdx : spaceIdx;
				}
				else if ( force )
				{
					// Forced breaks split inside a word after the last character that fit, so an
					// unbreakable word still makes progress.
					return ( ++breakIdx == length ) ? --breakIdx : breakIdx;
				}
				else
				{
					// Zero tells the caller nothing fits on this line without a forced break.
					return 0;
				}
			}
			// -1 means the whole string fits on the current line.
			return -1;
		}
		else
		{
			// Short text that fits: break only after a line feed
			int loc = source.indexOf( 0x0A );
			return ( loc < 0 ) ? -1 : loc + 1;
		}
	}

	/**
	 * Lays out the widget of the current article on its own line.
	 *
	 * @param el The element
	 * @param leftMargin The left margin for the following line
	 */
	private void layoutWidget( HtmlElement el, int leftMargin )
	{
		View header = FeedScreen.articleHeader;
		int w = 0;
		int h = 0;

		if ( header != null )
		{
			w = header.getWidth();
			h = header.getHeight();
		}

		el.left = (short)cursorX;
		el.top = (short)cursorY;
		el.right = (short)( cursorX + w );
		el.bottom = (short)( cursorY + h );

		extendLineHeight( h );
		newLine( leftMargin );
	}

	/**
	 * Lays out a square video placeholder on its own line.
	 *
	 * @param el The element
	 * @param leftMargin The left margin for the following line
	 */
	private void layoutVideo( HtmlElement el, int leftMargin )
	{
		// The label width is measured once and reused for every video as both width and height.
		if ( videoLabelWidth == 0 )
		{
			videoLabelWidth = FontCache.getBoldMediumFont().stringWidth( "Видео" ) + 2;
		}

		el.left = (short)cursorX;
		el.top = (short)cursorY;
		el.right = (short)( cursorX + videoLabelWidth );
		el.bottom = (short)( cursorY + videoLabelWidth );

		extendLineHeight( videoLabelWidth );

		newLine( leftMargin );
	}

	/**
	 * Adds the element to the document's link list if it has a link attribute.
	 */
	private void registerLink( HtmlElement el )
	{
		String href = HtmlElement.getStringAttr( el, 7, null );
		String ref  = HtmlElement.getStringAttr( el, 19 , null );

		if ( href != null || ref != null )
		{
			// Each element is added only once
			if ( !page.elements.contains( el ) )
			{
				page.elements.addElement( el );
				page.elements.trimToSize();
			}
		}
	}
	public final void setAttributes(Hashtable attributes)
    {
        this.attributes = attributes;
    }
	/**
	 * Shifts an element horizontally and applies the alignment of its children.
	 *
	 * @param el The element
	 * @param deltaX The horizontal offset
	 */
	private static void shiftNode( HtmlElement el, int deltaX )
	{
		// Shift current node
		el.left += deltaX;
		el.right += deltaX;

		Vector children = el.children;
		if ( !children.isEmpty() )
		{
			int alignment = HtmlElement.getIntAttr( el, 20, 0 );

			// Always center elements of type 10
			if ( el.type == 0xa )
			{
				alignment = 2;
			}

			int size = children.size();

			// Use alignment to reposition children
			if ( alignment > 0 )
			{
				int lineWidth = el.right - el.left;

				HtmlElement lineNode = (HtmlElement)children.elementAt( 0 );
				int lineEnd = lineNode.bottom;
				int end = 0;
				int start = 0;
				HtmlElement lineFirst = lineNode;
				HtmlElement prev = lineNode;

				try
				{
					// Children are grouped into lines by comparing each top with the bottom of the
					// line's first node.
					while ( true )
					{
						// Get the next node
						boolean isEnd = ++end >= size;
						HtmlElement node = ( isEnd ) ? null : (HtmlElement)children.elementAt( end );

						// Check the current node to see if we are on a new line
						if ( isEnd || node.top >= lineEnd )
						{
							// Free space on the finished line
							int leftOffset = lineWidth - ( prev.right - lineFirst.left );

							// Center alignment uses half of it
							if ( alignment == 2 )
							{
								leftOffset >>= 1;
							}

							// Shift the nodes of the finished line
							for ( ; start < end; ++start )
							{
								shiftNode( (HtmlElement)children.elementAt( start ), deltaX + leftOffset );
							}

							// Set the start of the new line
							start = end;
							lineFirst = node;
							if ( !isEnd )
							{
								lineEnd = node.bottom;
							}
						}

						if ( isEnd )
						{
							return;
						}
						prev = node;
					}
				}
				catch ( Exception e )
				{
					return;
				}
			}
			else
			{
				for ( int i = 0; i < size; ++i )
				{
					shiftNode( (HtmlElement)children.elementAt( i ), deltaX );
				}
			}
		}
	}

	/**
	 * Sets whether table cells may wrap text while measuring column widths.
	 *
	 * @param allow true to allow wrapping
	 */
	public final void setAllowWrap(boolean allow)
	{
		allowWrap = allow;
	}
	/**
	 * Replaces the children of an element with a single text node.
	 *
	 * @param el The element
	 * @param text The text, null is treated as empty
	 */
	public static void setText( HtmlElement el, String text )
	{
		Vector children = el.children;
		children.removeAllElements();

		if ( text == null )
		{
			text = "";
		}

		// Create a node to hold the text
		HtmlElement newNode = new HtmlElement( (byte)0x4D, el );

		newNode.setText( text );
		children.addElement( newNode );
	}

}
