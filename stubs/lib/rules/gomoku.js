// Stand-in for the app's backend, for tests and local runs (not the real server).
// Gomoku: five or more in a row on an unbounded board; the last mover may ask to take the move back.
'use strict';

const LIMIT = 1000000;

function create() {
  return { turn: 0, cells: [], winningLine: [], undoRequest: null };
}

/** The five-or-more line through (x, y) for player p, or null. */
function lineThrough(s, x, y, p) {
  const at = new Map(s.cells.map((c) => [c.x + ':' + c.y, c.player]));
  for (const [dx, dy] of [[1, 0], [0, 1], [1, 1], [1, -1]]) {
    const line = [{ x, y }];
    for (const d of [1, -1]) {
      for (let k = 1; at.get((x + d * dx * k) + ':' + (y + d * dy * k)) === p; k++) line.push({ x: x + d * dx * k, y: y + d * dy * k });
    }
    if (line.length >= 5) return line.sort((a, b) => a.x - b.x || a.y - b.y);
  }
  return null;
}

function view(s) {
  return { cells: s.cells, winningLine: s.winningLine, lastMove: s.cells[s.cells.length - 1] || null,
    undoRequest: s.undoRequest, undoSupported: true };
}

function play(s, p, m) {
  const x = Number(m.x), y = Number(m.y);
  if (!Number.isInteger(x) || !Number.isInteger(y) || Math.abs(x) > LIMIT || Math.abs(y) > LIMIT) return { error: 'Неверный ход' };
  const last = s.cells[s.cells.length - 1];
  const type = m.type || 'move';
  if (type === 'undo_request') {
    if (!last || last.player !== p || last.x !== x || last.y !== y || s.undoRequest) return { error: 'Отменить можно только свой последний ход' };
    s.undoRequest = { player: p, x, y };
  } else if (type === 'undo_accept' || type === 'undo_decline') {
    const u = s.undoRequest;
    if (!u || u.player === p || u.x !== x || u.y !== y) return { error: 'Нет запроса на отмену' };
    if (type === 'undo_accept') { s.cells.pop(); s.turn = u.player; }
    s.undoRequest = null;
  } else if (type === 'move') {
    if (s.turn !== p) return { error: 'Сейчас не ваш ход' };
    if (s.cells.some((c) => c.x === x && c.y === y)) return { error: 'Клетка занята' };
    s.cells.push({ x, y, player: p });
    s.undoRequest = null;
    const line = lineThrough(s, x, y, p);
    if (line) { s.winningLine = line; return { winner: p, reason: 'completed' }; }
    s.turn = 1 - p;
  } else return { error: 'Неизвестный ход' };
  return null;
}

module.exports = { create, view, play };
