/*
 * A Command that also keeps a short and a long label, separate from the label given to Command
 * itself.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
   private final String shortLabel;
   private final String description = null;
   private final String longLabel;

   public LabeledCommand(String name, int type, int priority, String shortLabel, String longLabel, String label) {
      super(label, type, priority);
      this.shortLabel = shortLabel;
      this.longLabel = longLabel;
   }

   public LabeledCommand(String commandLabel, String buttonLabel, int type, int priority) {
      // Passes buttonLabel to Command and commandLabel as the short label; the long label stays
      // null and the name argument is not stored.
      this(null, type, priority, commandLabel, null, buttonLabel);
   }

   public final String getDescription() {
      return this.description;
   }

   public final String getLongLabel() {
      return this.longLabel;
   }

   public final String getShortLabel() {
      return this.shortLabel;
   }
}
