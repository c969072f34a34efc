/*
 * Navigation graph over maps. Each node is keyed by a map id and has six neighbor slots, each
 * holding a neighbor id, an exit tile and a usable flag. setTarget runs a breadth-first search
 * from the current map's id to the target id, with pathStack holding the route from the target
 * back to the start. updatePath then takes the next hop and the pixel position of the exit toward
 * it, and drawArrow turns the offset from a screen point to that position into one of twelve arrow
 * frames. The per-search fields cost, parent and state come from Slot and are reset before each
 * search.
 */
package game.data;

import app.table.GameMap;
import app.table.Sprite;
import app.table.TableManager;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.ObjectList;

public final class PathNode extends Slot {
  public int id;
  public int[] neighborX;
  public int[] neighborY;
  /**
   * A neighbor id of 0 marks an empty slot, and findNeighbor skips it.
   */
  public int[] neighborIds;
  /**
   * After the inversion in loadNodes, only slots whose flag is 1 are followed by the search.
   */
  public byte[] neighborFlags;
  public static PathNode currentNode = null;
  /**
   * Pixel target of the arrow: the exit tile toward the next hop, or the final target tile,
   * multiplied by GameMap.tileSize.
   */
  public static int pixelX;
  public static int pixelY;
  /**
   * -1 means no navigation target is set.
   */
  public static int targetId = -1;
  public static PathNode[] nodes = null;
  public static ObjectList pathStack = new ObjectList();
  public static ObjectList openSet = new ObjectList();
  public static Sprite arrowImage = null;
  /**
   * Twelve labels in the same order as the frames drawArrow picks: up, down, left, right, then two
   * steps each for the four diagonals.
   */
  public static String[] directionNames = { "上", "下", "左", "右", "右上1", "右上2", "左上1", "左上2", "左下1", "左下2", "右下1", "右下2" };
  /**
   * drawArrow draws only while this is 1.
   */
  public static byte enabled = 1;
  /**
   * Tile the arrow points at once the current map is the target map; -1 when no target is set.
   */
  public static int tileX;
  public static int tileY;
  /**
   * Grows by one on each drawn arrow and is passed to Sprite.drawBlock.
   */
  public static int arrowCount;

  /**
   * Uses id as a guess at the index. If id is in 0..nodes.length, it scans from id to the end,
   * then from 0 up to id. When id equals nodes.length, the first loop runs zero times and the
   * second covers the whole array. Any other id gets a plain full scan. Returns null when the id
   * is absent.
   */
  public static PathNode findNode(int id) {
    PathNode node = null;
    int i;
    if (id >= 0 && id <= nodes.length) {
      for (i = id; i < nodes.length; ++i)
        if (nodes[i].id == id) {
          node = nodes[i];
          return node;
        }
      for (i = 0; i < id; ++i)
        if (nodes[i].id == id) {
          node = nodes[i];
          return node;
        }
    } else
      for (i = 0; i < nodes.length; ++i)
        if (nodes[i].id == id) {
          node = nodes[i];
          return node;
        }
    return node;
  }

  /**
   * Expands one node of the breadth-first search. Each of the six slots with a nonzero id and flag
   * 1 whose node is still unvisited (state 0) gets cost parent+1 and a parent link. If that node
   * is the target, it is returned at once. Otherwise it is marked state 1 and appended to openSet.
   * Returns null when the target was not among the neighbors. Every nonzero neighbor id must exist
   * in nodes, since the result of findNode is used without a null check.
   */
  private static PathNode findNeighbor(PathNode parent, int targetId) {
    PathNode result = null;
    for (int i = 0; i < 6; ++i)
      if (parent.neighborIds[i] != 0 && parent.neighborFlags[i] == 1) {
        PathNode node = findNode(parent.neighborIds[i]);
        if (node.state == 0) {
          node.cost = (short) (parent.cost + 1);
          node.parent = parent;
          if (parent.neighborIds[i] == targetId) {
            result = node;
            return result;
          }

          if (node.state == 0) {
            node.state = 1;
            openSet.add(node);
          }
        }
      }

    return result;
  }

  // breadth-first search from the start node; the path is stored from target back to start
  private static void searchPath(int startId, int targetId) {
    // Both lists are cleared and every node's search fields are reset, so state from an earlier
    // search cannot leak into this one.
    pathStack.clearAll();
    openSet.clearAll();

    int i;
    for (i = 0; i < nodes.length; ++i) {
      nodes[i].cost = 0;
      nodes[i].parent = null;
      nodes[i].state = 0;
    }

    PathNode startNode = findNode(startId);
    if (startNode != null) {
      startNode.cost = 0;
      startNode.parent = null;
      startNode.state = 1;
      PathNode target;
      // A start equal to the target gives a one-node path.
      if (startId == targetId) {
        pathStack.add(startNode);
      } else {
        // Expands the start first. If the target is a direct neighbor, following parent links
        // gives pathStack [target, start].
        target = findNeighbor(startNode, targetId);
        if (target != null) {
          pathStack.add(target);
          while (target.parent != null) {
            pathStack.add(target.parent);
            target = (PathNode)target.parent;
          }
        }
      }

      // Otherwise openSet is used as a queue. Its head is expanded, and the head is removed only
      // when it did not reach the target. Once every reachable node has been expanded the queue
      // empties, leaving pathStack empty. Example: a route 1 to 2 to 3 searched from 1 for 3 ends
      // as [3, 2, 1].
      if (pathStack.size <= 0) {
        while (openSet.size > 0) {
          target = findNeighbor((PathNode)openSet.items[0], targetId);
          if (target == null) {
            openSet.removeAt(0);
          } else {
            pathStack.add(target);

            for (; target.parent != null; target = (PathNode)target.parent) {
              pathStack.add(target.parent);
            }
            break;
          }
        }
      }

      // Walks the stack backwards, so the log lists the path from start to target.
      for (i = pathStack.size - 1; i >= 0; --i) {
        PathNode node = (PathNode)pathStack.items[i];
        System.out.println("寻找地图导航路径:" + node.id);
      }
    }
  }

  /**
   * A target of -1 clears navigation. Any other target stores the final tile, searches from the
   * current map's id and chooses the next hop. Node ids are compared directly with map ids.
   */
  public static void setTarget(int targetId, int x, int y) {
    GeneralUtils.logIfEnabled(4, "设置导航目标:" + targetId);
    if (targetId == -1) {
      PathNode.targetId = -1;
      currentNode = null;
      tileX = -1;
      tileY = -1;
    } else {
      PathNode.targetId = targetId;
      tileX = x;
      tileY = y;
      short startNodeId = GameMap.current.map.mapId;
      searchPath(startNodeId, targetId);
      updatePath(startNodeId);
    }
  }

  public static void clearTarget(int objId) {
    setTarget(-1, -1, -1);
  }

  /**
   * Finds the start map on pathStack. Because the stack runs from target to start, the entry at
   * i-1 is the next map toward the target. For [3, 2, 1] and start 1 (i=2), the next hop is 2, and
   * its linking slot gives the exit tile scaled to pixels. If the start sits at index 0 it is the
   * target map itself, so the arrow aims at tileX/tileY when both are set, and otherwise
   * currentNode is cleared. If the start is not on the path, or no slot links to the next hop,
   * currentNode keeps its previous value.
   */
  private static void updatePath(int startId) {
    for (int i = 0; i < pathStack.size; ++i) {
      PathNode node = (PathNode)pathStack.items[i];
      if (node.id == startId) {
        if (i - 1 >= 0) {
          PathNode node1 = (PathNode)pathStack.items[i - 1];
          int nodeId = node1.id;

          for (int j = 0; j < 6; ++j) {
            if (node.neighborIds[j] == nodeId) {
              currentNode = node1;
              pixelX = node.neighborX[j] * GameMap.tileSize;
              pixelY = node.neighborY[j] * GameMap.tileSize;
              break;
            }
          }
        } else if (tileX != -1 && tileY != -1) {
          currentNode = (PathNode)pathStack.items[i];
          pixelX = tileX * GameMap.tileSize;
          pixelY = tileY * GameMap.tileSize;
        } else {
          currentNode = null;
        }
        break;
      }
    }

  }

  /**
   * (startX, startY) is the point compared against pixelX/pixelY, and (x, y) is where the arrow is
   * drawn.
   */
  public static void drawArrow(CanvasHolder canvas, int startX, int startY, int x, int y) {
    if (currentNode != null && enabled == 1) {
      // P and R are the horizontal and vertical distances to the target and Q is the straight
      // distance. In the angle below, P = 0 divides by zero, but then startX equals pixelX, so the
      // mask is purely vertical and the angle is never consulted.
      double P = MathUtils.absInt(pixelX - startX);
      double R = MathUtils.absInt(pixelY - startY);
      double Q = MathUtils.distance(startX, startY, pixelX, pixelY);
      // angle in degrees between the horizontal offset and the direct line to the target
      double angle = Math.acos((P * P + Q * Q - R * R) / (P * 2.0D * Q)) * 180.0D / 3.141592653589793D;

      // Bit 8 means the target has larger x, 4 smaller x, 2 larger y, 1 smaller y. A target with
      // larger x and smaller y gives 8|1 = 9, and the same point as the target gives 0 and frame
      // 0.
      int currentMask = 0;
      if (startX != pixelX) {
        currentMask = startX < pixelX ? 8 : 4;
      }

      if (startY != pixelY) {
        currentMask |= startY < pixelY ? 2 : 1;
      }

      int frameIndex = 0;
      // Pure directions map straight to frames 0 to 3. The diagonal masks 5, 6, 9 and 10 split the
      // angle at 23, 45 and 68 degrees, moving from the horizontal frame through two diagonal
      // frames to the vertical frame. Because the tests run in order, a boundary angle takes the
      // earlier branch. Mask 9 at 30 degrees picks frame 4.
      switch (currentMask) {
        case 1:
          frameIndex = 0;
          break;
        case 2:
          frameIndex = 1;
          break;
        case 4:
          frameIndex = 2;
          break;
        case 5:
          if (angle >= 0.0D && angle <= 23.0D) {
            frameIndex = 2;
          } else if (angle >= 23.0D && angle <= 45.0D) {
            frameIndex = 7;
          } else if (angle >= 45.0D && angle <= 68.0D) {
            frameIndex = 6;
          } else if (angle >= 68.0D) {
            frameIndex = 0;
          }
          break;
        case 6:
          if (angle >= 0.0D && angle <= 23.0D) {
            frameIndex = 2;
          } else if (angle >= 23.0D && angle <= 45.0D) {
            frameIndex = 8;
          } else if (angle >= 45.0D && angle <= 68.0D) {
            frameIndex = 9;
          } else if (angle >= 68.0D) {
            frameIndex = 1;
          }
          break;
        case 8:
          frameIndex = 3;
          break;
        case 9:
          if (angle >= 0.0D && angle <= 23.0D) {
            frameIndex = 3;
          } else if (angle >= 23.0D && angle <= 45.0D) {
            frameIndex = 4;
          } else if (angle >= 45.0D && angle <= 68.0D) {
            frameIndex = 5;
          } else if (angle >= 68.0D) {
            frameIndex = 0;
          }
          break;
        case 10:
          if (angle >= 0.0D && angle <= 23.0D) {
            frameIndex = 3;
          } else if (angle >= 23.0D && angle <= 45.0D) {
            frameIndex = 11;
          } else if (angle >= 45.0D && angle <= 68.0D) {
            frameIndex = 10;
          } else if (angle >= 68.0D) {
            frameIndex = 1;
          }
      }

      // Sprite 2001 is fetched lazily. If it is not present it is requested and reloaded, then
      // looked up again.
      if (arrowImage == null) {
        arrowImage = Sprite.findById(2001);
        if (arrowImage == null) {
          Sprite.getOrLoad(2001, (byte)1);
          Sprite.reloadSprite(2001);
        }

        arrowImage = Sprite.findById(2001);
      }

      Sprite.drawBlock(arrowImage, canvas, frameIndex, arrowCount++, -1, x, y);
    }
  }

  public static void loadNodes(String filePath) {
    if (nodes == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int nodeCount = TableManager.skipTableHeader(bs);
      nodes = new PathNode[nodeCount];

      // Each record is a short id followed by six slots, each a short neighbor id, a byte x, a
      // byte y and a byte flag.
      for (int i = 0; i < nodeCount; ++i) {
        PathNode node = new PathNode();
        node.id = bs.readShort();
        node.neighborIds = new int[6];
        node.neighborX = new int[6];
        node.neighborY = new int[6];
        node.neighborFlags = new byte[6];

        for (int j = 0; j < 6; ++j) {
          node.neighborIds[j] = bs.readShort();
          node.neighborX[j] = bs.readByte();
          node.neighborY[j] = bs.readByte();
          node.neighborFlags[j] = bs.readByte();
          // the stored flag is inverted: 1 in the table becomes 0 here and vice versa
          node.neighborFlags[j] = (byte)(node.neighborFlags[j] == 1 ? 0 : 1);
        }

        nodes[i] = node;
      }

      TableManager.closeTable(bs);
    }
  }
}
