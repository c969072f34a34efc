package game.data;

/**
 * Type of AggroManager.activeNotice. No code sets or reads its contents.
 */
public final class NoticeEntry {
}
