/*
 * Extends the LCDUI Command with three extra read-only strings (subtitle, hint and detail) that
 * are kept alongside the label passed to the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class TextCommand extends Command {

		private final String subtitle;
		private final String hint;
		private final String detail;

		public TextCommand(String name, String title, int type, int priority) {
			// The name becomes the detail and the title becomes the command label, while subtitle
			// and hint stay null.
			this(null, type, priority, name, null, title);
		}

		public TextCommand(String subtitle, int type, int priority, String detail, String hint, String title) {
			super(title, type, priority);
			this.subtitle = subtitle;
			this.detail = detail;
			this.hint = hint;
		}

		public String getSubtitle() {
			return this.subtitle;
		}

		public String getHint() {
			return this.hint;
		}

		public String getDetail() {
			return this.detail;
		}
	}
