// Stand-in for the app's backend, for tests and local runs (not the real server).
// Multipart uploads (part `file`) kept on disk and served under /uploads/, plus the avatar uploads.
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const multer = require('multer');
const S = require('./store');
const { db, fail } = S;

// Folders made for this run only, removed when the process ends.
const tempDirs = [];
const tempDir = (prefix) => { const d = fs.mkdtempSync(path.join(os.tmpdir(), prefix)); tempDirs.push(d); return d; };
const UPLOAD_DIR = process.env.STUB_UPLOAD_DIR || tempDir('stub-uploads-');
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 100 * 1024 * 1024 } }).single('file');

const EXT = {
  'image/jpeg': '.jpg', 'image/png': '.png', 'image/webp': '.webp', 'image/gif': '.gif', 'video/mp4': '.mp4',
  'audio/mp4': '.m4a', 'audio/ogg': '.ogg', 'audio/mpeg': '.mp3', 'audio/aac': '.aac', 'application/pdf': '.pdf',
  'text/vcard': '.vcf', 'text/x-vcard': '.vcf',
};

/** Width and height of a PNG, GIF or JPEG held in buf; nulls otherwise. */
function imageSize(buf) {
  if (buf.length > 24 && buf.readUInt32BE(0) === 0x89504e47) return { width: buf.readUInt32BE(16), height: buf.readUInt32BE(20) };
  if (buf.length > 10 && buf.toString('latin1', 0, 3) === 'GIF') return { width: buf.readUInt16LE(6), height: buf.readUInt16LE(8) };
  if (buf[0] === 0xff && buf[1] === 0xd8) {
    for (let i = 2; i + 9 < buf.length;) {
      if (buf[i] !== 0xff) { i++; continue; }
      const m = buf[i + 1], len = buf.readUInt16BE(i + 2);
      if (m >= 0xc0 && m <= 0xcf && m !== 0xc4 && m !== 0xc8 && m !== 0xcc) {
        return { height: buf.readUInt16BE(i + 5), width: buf.readUInt16BE(i + 7) };
      }
      i += 2 + len;
    }
  }
  return { width: null, height: null };
}

/** Stores req.file under /uploads/<sub>/ and answers what the app reads back from an upload. */
function saveUpload(req, sub = '') {
  const f = req.file;
  if (!f) fail(400, 'Файл не передан');
  const mime = f.mimetype || 'application/octet-stream';
  const ext = path.extname(f.originalname || '').replace(/[^.A-Za-z0-9]/g, '').slice(0, 8) || EXT[mime] || '.bin';
  const name = crypto.randomUUID() + ext.toLowerCase();
  const dir = path.join(UPLOAD_DIR, sub);
  fs.mkdirSync(dir, { recursive: true });
  fs.writeFileSync(path.join(dir, name), f.buffer);
  const rel = (sub ? sub + '/' : '') + name;
  const rec = { file: rel, path: path.join(dir, name), mime, size: f.size, ownerId: req.user && req.user.id };
  db.uploads.set(rel, rec);
  const dims = mime.startsWith('image/') ? imageSize(f.buffer) : { width: null, height: null };
  return { url: '/uploads/' + rel, name: f.originalname || name, size: f.size, mime, durationMs: null, ...dims, thumbUrl: null };
}

function register(api) {
  api.post('/chats/upload', upload, (req) => saveUpload(req));
  api.post('/users/me/avatar', upload, (req) => {
    req.user.avatarUrl = saveUpload(req, 'avatars').url;
    return S.userModel(req.user);
  });
}

module.exports = { register, upload, saveUpload, UPLOAD_DIR, imageSize, tempDir, tempDirs };
