/*
 * Models one roster contact as a list item: it keeps the contact's address, display labels,
 * presence, a message history capped at 100 entries and a sorted list of status notices, and
 * paints itself as one or two rows with an icon, the name and a status. Incoming messages go
 * through addMessage, which keeps the cached count of hidden messages up to date; countActive, the
 * icon choice and the getKey ordering all read that count. addNotice keeps the notices sorted and
 * takes presence and status text from the last one. refreshLabels must run after the nickname or
 * address changes, so that the lowercase and digit-code strings used by matchSearch stay current.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatContact extends LabeledItem implements ValueSource, KeyProvider {
    /**
     * Null whenever the constructor received a blank nickname, which makes refreshLabels fall back
     * to the address.
     */
    public String nickname;
    public MailAddress contact;
    public final String jid;
    public int presence;
    public ContactGroup group;
    public int state;
    public int defaultIcon;
    public boolean hidden;
    public final Vector messages;
    /**
     * Count of hidden messages, or -1 when stale; countActive recomputes it lazily, and addMessage
     * adjusts it only while it is valid.
     */
    private int cachedUnread;
    /**
     * Highest message type among hidden messages; countActive resets it to 10 and raises it to 15
     * only when a hidden message has type 15.
     */
    public int topPriority;
    /**
     * Index of the newest hidden message; it shifts down by one when the oldest message is
     * dropped.
     */
    public int lastIndex;
    public boolean dirty;
    public String displayName;
    public int gender;
    public String fullLabel;
    public String altName;
    /**
     * Sorted by ascending position, and by descending priority within one position; the last
     * element drives presence and status.
     */
    final Vector notices;
    /**
     * Character offsets of the current search match in the name and in the alternate name, or -1
     * when there is none.
     */
    private int nameMatchPos;
    private int altMatchPos;
    /**
     * Pixel offset and width of the name highlight, computed by matchSearch and drawn by paint.
     */
    private int nameMatchX;
    private int nameMatchWidth;
    private int altMatchX;
    private int altMatchWidth;
    private int matchLength;
    private String statusMessage;
    public String matchText;
    public byte flags;
    public String note;
    /**
     * Lowercased display name, compared in getKey and sliced in matchSearch to measure highlight
     * widths.
     */
    protected String lowerName;
    /**
     * Digit-code form of the display name that search queries are matched against; it is rebuilt
     * only when the lowercase name changes.
     */
    private String lowerNameMatches;
    private String lowerAltName;
    private String lowerAltNameMatches;
    /**
     * Position of the last notice, used as the final tie-breaker in getKey.
     */
    private int topIndex;
    /**
     * A notice key beginning with a slash, kept only while some notice carries exactly that key.
     */
    public String selectedPath;

    public ChatContact( String nickname, String address, int presence, String note ) {
        super( SpriteSheet.getSmallIcons() );
        this.defaultIcon = 7;
        this.messages = new Vector();
        this.cachedUnread = -1;
        this.displayName = "?";
        this.notices = new Vector();
        this.lowerAltName = "";
        this.lowerName = "";
        this.altMatchPos = -1;
        this.nameMatchPos = -1;
        this.dirty = false;
        this.nickname = nickname != null && nickname.trim().length() != 0 ? nickname : null;
        this.contact = new MailAddress( address );
        this.presence = presence;
        this.jid = this.contact.address;
        this.note = note;
        // Runs last because every label derives from jid and contact, which must already be set.
        this.refreshLabels();
    }

    /**
     * Null or empty clears the selection, and a path without a leading slash leaves it unchanged.
     * A slash path is kept only if a notice has exactly that key; otherwise the selection is
     * cleared.
     */
    private void selectPath( String path ) {
        if ( path == null || path.length() == 0 ) {
            this.selectedPath = null;
            return;
        }

        if ( path.startsWith( "/" ) ) {
            for ( int i = 0; i < this.notices.size(); ++i ) {
                Notice notice;
                if ( ( notice = ( Notice ) this.notices.elementAt( i ) ).key != null && notice.key.equals( path ) ) {
                    this.selectedPath = path;
                    return;
                }
            }

            this.selectedPath = null;
        }

    }

    /**
     * Replaces or removes the notice with the given key, then recomputes presence and status from
     * the last notice. Negative priorities are ignored entirely.
     */
    public final void addNotice( String key, int position, int priority, String text ) {
        if ( priority < 0 ) {
            return;
        }
        Notice notice = null;
        // Any existing notice with the same key is taken out first, so each key appears at most
        // once and its object is reused for the update.
        for ( int i = 0; i < this.notices.size(); ++i ) {
            Notice other;
            if ( ( other = ( Notice ) this.notices.elementAt( i ) ).key.equals( key ) ) {
                notice = other;
                this.notices.removeElementAt( i );
                break;
            }
        }

        // a priority of 5 or more only removes the notice
        if ( priority < 5 ) {
            if ( notice == null ) {
                notice = new Notice();
                notice.key = key;
            }

            notice.position = position;
            notice.priority = priority;
            notice.text = text;

            // The new notice goes before the first notice that should follow it: one with a larger
            // position, or with the same position and a lower priority. Example: the list holds
            // position 1 priority 2; adding position 1 priority 3 gives a position diff of 0, then
            // 2-3=-1, negated to 1, so the new notice goes first and the priority-2 notice stays
            // last.
            for ( int i = 0; i < this.notices.size(); ++i ) {
                Notice other = ( Notice ) this.notices.elementAt( i );
                int diff;
                if ( ( ( diff = other.position - notice.position ) == 0 && ( diff = other.priority - notice.priority ) != 0 ? -diff : diff ) > 0 ) {
                    this.notices.insertElementAt( notice, i );
                    notice = null;
                    break;
                }
            }

            // No later notice was found, so the new one belongs at the end.
            if ( notice != null ) {
                this.notices.addElement( notice );
            }
        } else {
            // After a removal the selected path is checked again, since the removed notice may
            // have carried it.
            this.selectPath( this.selectedPath );
        }

        // With no notices left, presence falls back to 5, which setPresence turns into state 5.
        if ( this.notices.isEmpty() ) {
            this.setPresence( 5 );
        } else {
            Notice last = ( Notice ) this.notices.lastElement();
            this.setPresence( last.priority );
            this.topIndex = last.position;
            this.setStatusMessage( last.text );
        }
    }

    /**
     * Pending hidden messages decide the frame first, but only while ListScreen.sharedIndex is
     * nonzero; state 1 comes next, then presence, with presence 5 replaced by defaultIcon.
     */
    public int getIconFrame() {
        if ( this.countActive() > 0 && ListScreen.sharedIndex != 0 ) {
            return this.topPriority == 15 ? 33 : 32;
        } else if ( this.state == 1 ) {
            return 34;
        } else {
            return this.presence == 5 ? this.defaultIcon : this.presence;
        }
    }

    /**
     * Makes the same choice as getIconFrame but without the shared-index condition; getKey and
     * getVisibleStatus read this value.
     */
    private int computeIconType() {
        if ( this.countActive() > 0 ) {
            return this.topPriority == 15 ? 33 : 32;
        } else if ( this.state == 1 ) {
            return 34;
        } else {
            return this.presence == 5 ? this.defaultIcon : this.presence;
        }
    }

    /**
     * Recounts only when the cache is -1. The recount also resets topPriority, so topPriority then
     * reflects only messages that are still hidden.
     */
    public final int countActive() {
        if ( this.cachedUnread >= 0 ) {
            return this.cachedUnread;
        } else {
            int active = 0;
            this.topPriority = 10;

            for ( int i = this.messages.size() - 1; i >= 0; --i ) {
                Message message;
                if ( ( message = ( Message ) this.messages.elementAt( i ) ).hidden ) {
                    ++active;
                    if ( message.type == 15 ) {
                        this.topPriority = message.type;
                    }
                }
            }

            return this.cachedUnread = active;
        }
    }

    /**
     * Reports whether the cached count was positive and invalidates it, which forces the next
     * countActive to recount.
     */
    public final boolean takeHasActive() {
        boolean hadActive = this.cachedUnread > 0;
        this.cachedUnread = -1;
        return hadActive;
    }

    /**
     * Negative puts this contact first. When either cached count is zero or stale, the larger
     * count sorts first; for example 3 against 0 gives a diff of 3, returned as -3. When both
     * counts are positive they are not compared at all. Ties fall through to icon type, then
     * lowercase name, then the larger topIndex first.
     */
    public int getKey( Object value ) {
        ChatContact other = ( ChatContact ) value;
        int diff;
        if ( this.cachedUnread <= 0 || other.cachedUnread <= 0 ) {
            diff = this.cachedUnread - other.cachedUnread;
            if ( diff == 0 ) {
                if ( ( diff = this.computeIconType() - other.computeIconType() ) == 0 ) {
                    if ( ( diff = this.lowerName.compareTo( other.lowerName ) ) == 0 ) {
                        diff = other.topIndex - this.topIndex;
                        if ( diff != 0 ) {
                            return diff;
                        } else {
                            return 0;
                        }
                    } else {
                        return diff;
                    }
                } else {
                    return diff;
                }
            } else {
                return -diff;
            }
        } else if ( ( diff = this.computeIconType() - other.computeIconType() ) != 0 ) {
            return diff;
        } else if ( ( diff = this.lowerName.compareTo( other.lowerName ) ) != 0 ) {
            return diff;
        } else {
            diff = other.topIndex - this.topIndex;
            if ( diff != 0 ) {
                return diff;
            } else {
                return 0;
            }
        }
    }

    public final void addMessage( Message message ) {
        boolean replaceFirst = false;
        if ( message.isOutgoing() ) {
            // An outgoing message overwrites the only stored message when that message is also
            // outgoing, so a history made of one outgoing message never grows.
            if ( this.messages.size() == 1 && ( ( Message ) this.messages.firstElement() ).isOutgoing() ) {
                replaceFirst = true;
            }
        } else {
            int slash;
            // For the other incoming types, a sender with a slash after its first character passes
            // the slash suffix to selectPath, which keeps it only if a notice has that key.
            if ( message.type != 3 && message.type != 4 && message.type != 5 && message.type != 1 && ( slash = message.sender.indexOf( 47 ) ) > 0 ) {
                this.selectPath( message.sender.substring( slash ) );
            }
        }

        if ( replaceFirst ) {
            this.messages.setElementAt( message, 0 );
        } else {
            this.messages.addElement( message );
            if ( message.hidden ) {
                this.lastIndex = this.messages.size() - 1;
                if ( message.type > this.topPriority ) {
                    this.topPriority = message.type;
                }

                // A stale count of -1 is left stale, so that countActive recounts later.
                if ( this.cachedUnread >= 0 ) {
                    ++this.cachedUnread;
                }
            }

            // Drops the oldest message once there are more than 100. Example: 100 messages with
            // lastIndex 99; adding a hidden message makes 101 entries and lastIndex 100, and the
            // removal brings lastIndex back to 99.
            if ( this.messages.size() > 100 ) {
                Message oldest;
                if ( ( oldest = ( Message ) this.messages.firstElement() ).hidden && this.cachedUnread > 0 ) {
                    --this.cachedUnread;
                }

                this.messages.removeElement( oldest );
                if ( this.lastIndex > 0 ) {
                    --this.lastIndex;
                }
            }
        }

    }

    /**
     * Maps presence values 1 to 4 to fixed constants, and every other presence to 0.
     */
    public final int getPadding() {
        switch ( this.presence ) {
            case 1:
                return 3749259;
            case 2:
                return 32896;
            case 3:
                return 5460819;
            case 4:
                return 8388608;
            default:
                return 0;
        }
    }

    public final int getBold() {
        return 0;
    }

    public final String toString() {
        return this.displayName;
    }

    public final String getText() {
        return this.displayName;
    }

    public final int getWidth() {
        // Uses the status text width when there is a status and the icon width otherwise, plus 6
        // in both cases.
        return this.getVisibleStatus() == null ? 6 + this.iconWidth : 6 + FontCache.getLargePlainFont().stringWidth( this.getVisibleStatus() );
    }

    /**
     * Two rows on touch screens or when the alternate name matched the search; one row otherwise.
     */
    public final int getHeight() {
        return !DeviceInfo.touchScreen && this.altMatchPos < 0 ? this.rowHeight : this.rowHeight << 1;
    }

    public final void paint( Graphics graphics, int scroll, boolean selected ) {
        int height = this.getValue();
        int clipWidth = graphics.getClipWidth();
        // The clip is widened by 2 px on each side and 1 px upward so the selection frame fits,
        // then shifted back below so the text stays inside the original area.
        graphics.setClip( graphics.getClipX() - 2, graphics.getClipY() - 1, graphics.getClipWidth() + 4, graphics.getClipHeight() + 1 );
        if ( selected ) {
            graphics.setColor( SkinLoader.getSkinColorAt( 8 ) );
            graphics.drawRect( -2, -1, clipWidth - 1 + 4, height );
        }

        graphics.setClip( graphics.getClipX() + 2, graphics.getClipY() + 1, clipWidth, graphics.getClipHeight() - 1 );
        String text = this.displayName;
        // The highlight boxes sit after the icon, at the offsets matchSearch computed; the
        // alternate-name box goes on the second row.
        if ( this.nameMatchPos >= 0 ) {
            graphics.setColor( 13434777 );
            graphics.fillRect( this.iconWidth + 2 + this.nameMatchX, this.textY + 1, this.nameMatchWidth, this.getFont().getHeight() - 2 );
        }

        if ( this.altMatchPos >= 0 ) {
            graphics.setColor( 13434777 );
            graphics.fillRect( this.iconWidth + 2 + this.altMatchX, this.rowHeight + 1, this.altMatchWidth, this.getFont().getHeight() - 2 );
        }

        this.paintText( graphics, text, scroll, selected );
    }

    public final boolean matchSearch( String query ) {
        // Contacts in groups of kind 6 or 1 never match. A null query clears all highlights and
        // matches everything.
        if ( this.getGroupType() != 6 && this.getGroupType() != 1 ) {
            if ( query == null ) {
                this.altMatchPos = -1;
                this.nameMatchPos = -1;
                this.matchText = null;
                return true;
            } else {
                this.matchLength = query.length();
                // The query is found in the digit-code strings, and those offsets are then used as
                // character indices into the lowercase names to measure where the highlight goes
                // and how wide it is.
                this.nameMatchPos = this.lowerNameMatches == null ? -1 : this.lowerNameMatches.indexOf( query );
                this.altMatchPos = this.lowerAltNameMatches == null ? -1 : this.lowerAltNameMatches.indexOf( query );
                String matched = null;
                if ( this.altMatchPos >= 0 ) {
                    matched = this.lowerAltName.substring( this.altMatchPos, this.altMatchPos + this.matchLength );
                    Font font = this.getFont();
                    this.altMatchX = font.substringWidth( this.lowerAltName, 0, this.altMatchPos );
                    this.altMatchWidth = font.stringWidth( matched );
                }

                if ( this.nameMatchPos >= 0 ) {
                    matched = this.lowerName.substring( this.nameMatchPos, this.nameMatchPos + this.matchLength );
                    Font font = this.getFont();
                    this.nameMatchX = font.substringWidth( this.lowerName, 0, this.nameMatchPos );
                    this.nameMatchWidth = font.stringWidth( matched );
                }

                // When both names match, the name match wins because it is assigned last.
                this.matchText = matched;
                return this.nameMatchPos >= 0 || this.altMatchPos >= 0;
            }
        } else {
            return false;
        }
    }

    public final void paintText( Graphics graphics, String text, int scroll, boolean selected ) {
        this.icon.draw( graphics, this.getIconFrame(), 0, this.iconY );
        graphics.setFont( this.getFont() );
        drawClipped( graphics, this.iconWidth + 3, 0, text, 0, this.isForeignAccount() );
        // The second row appears when the item is selected, on touch screens, or on an
        // alternate-name match.
        if ( selected || DeviceInfo.touchScreen || this.altMatchPos >= 0 ) {
            String status;
            // When there is no status, or the alternate name matched, the alternate name is shown
            // without scrolling so that its highlight lines up.
            if ( ( status = this.getVisibleStatus() ) == null || this.altMatchPos >= 0 ) {
                status = this.altName;
                scroll = 0;
            }

            graphics.setFont( FontCache.getLargePlainFont() );
            drawClipped( graphics, 1, this.rowHeight + 1, status, scroll, true );
        }
    }

    /**
     * Shifts the text left by scroll and shortens it through WapTextUtils.getCachedLabel to the
     * clip width that remains. Example: x 10 and scroll 4 give left 6; with a clip width of 120
     * the label gets 114 px. Null text draws nothing.
     */
    public static void drawClipped( Graphics graphics, int x, int y, String text, int scroll, boolean plain ) {
        if ( text != null ) {
            int clipWidth = graphics.getClipWidth();
            Font font = graphics.getFont();
            int left = -scroll + x;
            int available = clipWidth - left;
            graphics.setColor( 0 );
            String label = WapTextUtils.getCachedLabel( text, available, font ).text;
            graphics.drawString( label, left, y, Graphics.TOP | Graphics.LEFT );
            // non-plain labels get their first character redrawn in red
            if ( !plain ) {
                graphics.setColor( 16711680 );
                graphics.drawChar( label.charAt( 0 ), left, y, Graphics.TOP | Graphics.LEFT );
            }
        }

    }

    public final void clearMessages() {
        this.messages.removeAllElements();
        // Invalidates the cached count so the next countActive recounts the now empty list.
        this.takeHasActive();
    }

    public final void setNickname( String nickname ) {
        this.nickname = nickname;
        this.refreshLabels();
    }

    public final void refreshLabels() {
        this.altName = MainController.stripTransportDomain( this.jid );
        // The display name prefers the nickname, then the stripped jid for foreign accounts, then
        // the address user name.
        if ( this.nickname != null && this.nickname.length() > 0 ) {
            this.displayName = this.nickname;
        } else if ( this.isForeignAccount() ) {
            this.displayName = this.altName;
        } else {
            this.displayName = this.contact.userName;
        }

        String name = this.displayName;
        String previous = this.lowerName;
        this.lowerName = name == null ? "" : name.toLowerCase();
        // Digit codes are rebuilt only when the lowercase text actually changed.
        if ( !this.lowerName.equals( previous ) ) {
            this.lowerNameMatches = WapTextUtils.toDigitCodes( name );
        }

        name = this.altName;
        previous = this.lowerAltName;
        this.lowerAltName = name == null ? "" : name.toLowerCase();
        if ( !this.lowerAltName.equals( previous ) ) {
            this.lowerAltNameMatches = WapTextUtils.toDigitCodes( name );
        }

        // fullLabel is just the alternate name when there is no nickname, or when the nickname
        // equals the jid and has an '@' after its first character; otherwise it is the nickname
        // followed by the alternate name in angle brackets.
        this.fullLabel = this.nickname == null || this.nickname.indexOf( 64 ) > 0 && this.nickname.equals( this.jid ) ? this.altName : this.nickname + " <" + this.altName + ">";
    }

    public final int getGroupType() {
        // A contact without a group reports kind 0.
        return this.group == null ? 0 : this.group.kind;
    }

    public final void setPresence( int presence ) {
        this.presence = presence;
        // Presence 5 or above sets state 5; anything lower clears the selected path instead.
        // Whenever addNotice leaves a notice in place, this clearing happens too.
        if ( presence >= 5 ) {
            this.state = 5;
        } else {
            this.selectedPath = null;
        }

    }

    /**
     * Sets flagged on every message carrying the given serial; serial 0 is ignored.
     */
    final void markRead( int serial ) {
        if ( serial == 0 ) {
            return;
        }

        Enumeration elements = this.messages.elements();

        while ( elements.hasMoreElements() ) {
            Message message;
            if ( ( message = ( Message ) elements.nextElement() ).serial == serial ) {
                message.flagged = true;
            }
        }

    }

    /**
     * Sets marked on every message carrying the given serial; serial 0 is ignored.
     */
    final void markSent( int serial ) {
        if ( serial != 0 ) {
            Enumeration elements = this.messages.elements();

            while ( elements.hasMoreElements() ) {
                Message message;
                if ( ( message = ( Message ) elements.nextElement() ).serial == serial ) {
                    message.marked = true;
                }
            }

        }
    }

    /**
     * True whenever the address provider differs from the one fixed provider code. It decides
     * whether the alternate name becomes the display name and whether drawClipped draws the name
     * plain.
     */
    public final boolean isForeignAccount() {
        return !"ya".equals( this.contact.getProvider() );
    }

    public final int getValue() {
        // Works like getHeight, except that a visible status also takes the second row.
        return !DeviceInfo.touchScreen && this.getVisibleStatus() == null && this.altMatchPos < 0 ? this.rowHeight : this.rowHeight << 1;
    }

    public final void setStatusMessage( String message ) {
        // Non-null text is always trimmed. Line breaks become spaces only when a line feed is
        // present, so "a\r\nb" becomes "a  b" with two spaces.
        if ( message != null && ( message = message.trim() ).indexOf( 10 ) >= 0 ) {
            int length = message.length();
            StringBuffer buffer = new StringBuffer( length );

            for ( int i = 0; i < length; ++i ) {
                char ch;
                if ( ( ch = message.charAt( i ) ) == '\n' || ch == '\r' ) {
                    ch = ' ';
                }

                buffer.append( ch );
            }

            message = buffer.toString();
        }

        this.statusMessage = message;
    }

    public final String getVisibleStatus() {
        // Icon type 6 replaces the status with a fixed notice text.
        return this.computeIconType() == 6 ? "Вас не авторизовали" : this.statusMessage;
    }

    /**
     * Equality and hashCode rely on jid alone, so two objects for the same address count as equal.
     */
    public boolean equals( Object value ) {
        if ( value == null ) {
            return false;
        } else if ( this.getClass() != value.getClass() ) {
            return false;
        } else {
            ChatContact other = ( ChatContact ) value;
            if ( this.jid == null ) {
                if ( other.jid != null ) {
                    return false;
                }
            } else if ( !this.jid.equals( other.jid ) ) {
                return false;
            }

            return true;
        }
    }

    public int hashCode() {
        return 371 + ( this.jid != null ? this.jid.hashCode() : 0 );
    }

    /**
     * Clears hidden on every message and sets the count to zero; any exception thrown during the
     * loop is swallowed.
     */
    public final void resetCounters() {
        this.cachedUnread = 0;

        try {
            for ( int i = this.messages.size() - 1; i >= 0; --i ) {
                ( ( Message ) this.messages.elementAt( i ) ).hidden = false;
            }
        } catch ( Exception e ) {
        }

    }

    public final void resetIfFlagged() {
        // Acts only when a hidden message of type 15 has raised topPriority to 15.
        if ( this.topPriority == 15 ) {
            this.resetCounters();
        }

    }
}
