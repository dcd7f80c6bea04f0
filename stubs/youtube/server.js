// Local stand-in for the YouTube Data API v3, which can't be reached from here.
// It answers the three endpoints the app calls (search, channels, videos) under /youtube/v3/ on
// 127.0.0.1:1338, in the v3 JSON shape, computed from the request and the data in videos.json.
// Thumbnails and channel banners point back at this server (/thumb/..., /banner/...), which
// draws them as small solid-colour PNGs.
// Run: node stubs/youtube/server.js
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const path = require('path');

const HOST = '127.0.0.1';
const PORT = 1338;
const PREFIX = '/youtube/v3/';
const data = require(path.join(__dirname, 'videos.json'));

const channelsById = new Map(data.channels.map((c) => [c.id, c]));
const videosById = new Map(data.videos.map((v) => [v.id, v]));
const THUMB_SIZES = { default: [120, 90], medium: [320, 180], high: [480, 360] };
const STOP_WORDS = new Set(['with', 'that', 'this', 'from', 'your', 'what', 'when', 'into', 'every', 'part', 'than', 'then', 'them', 'they', 'have', 'about', 'after', 'away']);

class ApiError extends Error {
  constructor(code, reason, message) {
    super(message);
    this.code = code;
    this.reason = reason;
  }
}

// ---- text helpers ----
const words = (text) => (text.toLowerCase().match(/[\p{L}\p{N}_]+/gu) || []);
const hashtags = (text) => (text.match(/#[\p{L}\p{N}_]+/gu) || []).map((t) => t.slice(1).toLowerCase());
const keywords = (video) => new Set(words(`${video.title} ${video.description}`).filter((w) => w.length >= 4 && !STOP_WORDS.has(w)));

// Relevance of a video to a q= query: "#tag" terms match the video's hashtags, other words match
// the start of a word in the title (3 points) or in the description / channel title (1 point).
function queryScore(video, q) {
  const channel = channelsById.get(video.channelId);
  const titleWords = words(video.title);
  const otherWords = words(`${video.description} ${channel ? channel.title : ''}`);
  const tags = hashtags(video.description + ' ' + video.title);
  let score = 0;
  for (const term of q.trim().split(/\s+/)) {
    if (term.startsWith('#')) {
      const tag = term.slice(1).toLowerCase();
      if (tag && tags.includes(tag)) score += 3;
      continue;
    }
    for (const w of words(term)) {
      if (titleWords.some((t) => t.startsWith(w))) score += 3;
      else if (otherWords.some((t) => t.startsWith(w))) score += 1;
    }
  }
  return score;
}

// Relatedness to another video: same channel, plus one point per shared keyword or hashtag.
function relatedScore(video, source) {
  const mine = keywords(video);
  let score = video.channelId === source.channelId ? 2 : 0;
  for (const w of keywords(source)) if (mine.has(w)) score += 1;
  return score;
}

// ---- response building ----
const etag = (value) => crypto.createHash('sha1').update(JSON.stringify(value)).digest('base64url').slice(0, 27);

function thumbnails(base, id) {
  const out = {};
  for (const [size, [width, height]] of Object.entries(THUMB_SIZES)) {
    out[size] = { url: `${base}/thumb/${encodeURIComponent(id)}/${size}.png`, width, height };
  }
  return out;
}

function videoSnippet(base, video) {
  const channel = channelsById.get(video.channelId);
  return {
    publishedAt: video.publishedAt,
    channelId: video.channelId,
    title: video.title,
    description: video.description,
    thumbnails: thumbnails(base, video.id),
    channelTitle: channel ? channel.title : '',
    liveBroadcastContent: 'none',
  };
}

function withEtag(item) {
  return { kind: item.kind, etag: etag(item), ...item };
}

// part=a,b (spaces allowed, as the app sends "snippet, brandingSettings").
function parseParts(value, allowed) {
  if (value === undefined || value.trim() === '') {
    throw new ApiError(400, 'required', 'No filter selected. Expected one of: part');
  }
  const parts = value.split(',').map((p) => p.trim()).filter(Boolean);
  for (const p of parts) {
    if (!allowed.includes(p)) throw new ApiError(400, 'unknownPart', `'${p}'`);
  }
  return new Set(parts);
}

function parseMaxResults(value) {
  if (value === undefined || value === '') return 5;
  const n = Number(value);
  if (!Number.isInteger(n) || n < 0 || n > 50) {
    throw new ApiError(400, 'invalidValue', `Invalid value '${value}'. Values must be within the range: [0, 50]`);
  }
  return n;
}

// Page tokens carry the offset of the page they open.
const pageToken = (offset) => Buffer.from(`offset:${offset}`).toString('base64url');
function parsePageToken(value) {
  if (value === undefined || value === '') return 0;
  const m = /^offset:(\d+)$/.exec(Buffer.from(value, 'base64url').toString());
  if (!m) throw new ApiError(400, 'invalidPageToken', 'The request specifies an invalid page token.');
  return Number(m[1]);
}

// fields= partial response, e.g. "items(id,snippet(title,thumbnails),contentDetails(duration))".
function parseFields(text) {
  let i = 0;
  function list() {
    const out = {};
    while (i < text.length && text[i] !== ')') {
      let name = '';
      while (i < text.length && !',()'.includes(text[i])) name += text[i++];
      name = name.trim();
      let sub = true;
      if (text[i] === '(') {
        i++;
        sub = list();
        if (text[i++] !== ')') throw new ApiError(400, 'invalidParameter', 'Invalid field selection');
      }
      if (!name) throw new ApiError(400, 'invalidParameter', 'Invalid field selection');
      // a/b/c is the same as a(b(c))
      const pathParts = name.split('/');
      let node = out;
      pathParts.forEach((p, k) => {
        if (k === pathParts.length - 1) node[p] = sub;
        else node = node[p] = node[p] && node[p] !== true ? node[p] : {};
      });
      if (text[i] === ',') i++;
    }
    return out;
  }
  const result = list();
  if (i !== text.length) throw new ApiError(400, 'invalidParameter', 'Invalid field selection');
  return result;
}

function applyFields(value, selection) {
  if (selection === true || value === null || typeof value !== 'object') return value;
  if (Array.isArray(value)) return value.map((v) => applyFields(v, selection));
  const out = {};
  for (const [key, sub] of Object.entries(selection)) {
    if (key in value) out[key] = applyFields(value[key], sub);
  }
  return out;
}

// ---- endpoints ----
function search(params, base) {
  const parts = parseParts(params.part, ['id', 'snippet']);
  const maxResults = parseMaxResults(params.maxResults);
  const offset = parsePageToken(params.pageToken);
  const order = params.order || 'relevance';
  if (!['relevance', 'date', 'rating', 'viewCount'].includes(order)) {
    throw new ApiError(400, 'invalidParameter', `Invalid value for order: '${order}'`);
  }
  if (params.relatedToVideoId !== undefined && params.type !== 'video') {
    throw new ApiError(400, 'invalidSearchFilter', 'relatedToVideoId requires type=video');
  }

  // Only videos exist here: a search for channels or playlists finds nothing.
  const types = (params.type || 'video,channel,playlist').split(',').map((t) => t.trim());
  let found = types.includes('video') ? data.videos.map((video) => ({ video, score: 0 })) : [];
  if (params.channelId !== undefined) found = found.filter((f) => f.video.channelId === params.channelId);
  if (params.q !== undefined && params.q.trim() !== '') {
    found = found.map((f) => ({ video: f.video, score: f.score + queryScore(f.video, params.q) })).filter((f) => f.score > 0);
  }
  if (params.relatedToVideoId !== undefined) {
    const source = videosById.get(params.relatedToVideoId);
    found = !source ? [] : found
      .filter((f) => f.video.id !== source.id)
      .map((f) => ({ video: f.video, score: f.score + relatedScore(f.video, source) }))
      .filter((f) => f.score > 0);
  }

  const by = {
    relevance: (a, b) => b.score - a.score || b.video.viewCount - a.video.viewCount,
    date: (a, b) => b.video.publishedAt.localeCompare(a.video.publishedAt),
    rating: (a, b) => b.video.likeCount - a.video.likeCount,
    viewCount: (a, b) => b.video.viewCount - a.video.viewCount,
  }[order];
  found.sort((a, b) => by(a, b) || a.video.id.localeCompare(b.video.id));

  const page = found.slice(offset, offset + maxResults);
  const response = { kind: 'youtube#searchListResponse' };
  if (offset + maxResults < found.length && maxResults > 0) response.nextPageToken = pageToken(offset + maxResults);
  if (offset > 0) response.prevPageToken = pageToken(Math.max(0, offset - maxResults));
  response.regionCode = 'US';
  response.pageInfo = { totalResults: found.length, resultsPerPage: maxResults };
  response.items = page.map(({ video }) => {
    const item = { kind: 'youtube#searchResult', id: { kind: 'youtube#video', videoId: video.id } };
    if (parts.has('snippet')) item.snippet = { ...videoSnippet(base, video), publishTime: video.publishedAt };
    return withEtag(item);
  });
  return response;
}

function idList(params) {
  if (params.id === undefined) {
    throw new ApiError(400, 'missingRequiredParameter', 'No filter selected. Expected one of: id');
  }
  return params.id.split(',').map((id) => id.trim()).filter(Boolean);
}

function channels(params, base) {
  const parts = parseParts(params.part, ['id', 'snippet', 'brandingSettings']);
  const items = idList(params).filter((id) => channelsById.has(id)).map((id) => {
    const c = channelsById.get(id);
    const item = { kind: 'youtube#channel', id: c.id };
    if (parts.has('snippet')) {
      item.snippet = {
        title: c.title,
        description: c.description,
        customUrl: '@' + c.title.toLowerCase().replace(/[^a-z0-9]+/g, ''),
        publishedAt: c.publishedAt,
        thumbnails: thumbnails(base, c.id),
        localized: { title: c.title, description: c.description },
      };
    }
    if (parts.has('brandingSettings')) {
      const banner = `${base}/banner/${encodeURIComponent(c.id)}.png`;
      item.brandingSettings = {
        channel: { title: c.title, description: c.description, keywords: c.keywords, unsubscribedTrailer: '' },
        image: {
          bannerImageUrl: banner,
          bannerMobileImageUrl: banner,
          bannerTabletImageUrl: banner,
          bannerTvImageUrl: banner,
          bannerExternalUrl: banner,
        },
      };
    }
    return withEtag(item);
  });
  return { kind: 'youtube#channelListResponse', pageInfo: { totalResults: items.length, resultsPerPage: 5 }, items };
}

function videos(params, base) {
  const parts = parseParts(params.part, ['id', 'snippet', 'contentDetails', 'statistics']);
  const items = idList(params).filter((id) => videosById.has(id)).map((id) => {
    const v = videosById.get(id);
    const item = { kind: 'youtube#video', id: v.id };
    if (parts.has('snippet')) item.snippet = { ...videoSnippet(base, v), tags: hashtags(v.description) };
    if (parts.has('contentDetails')) {
      item.contentDetails = { duration: v.duration, dimension: '2d', definition: 'hd', caption: 'false', licensedContent: false, projection: 'rectangular' };
    }
    if (parts.has('statistics')) {
      item.statistics = { viewCount: String(v.viewCount), likeCount: String(v.likeCount), favoriteCount: '0', commentCount: '0' };
    }
    return withEtag(item);
  });
  return { kind: 'youtube#videoListResponse', pageInfo: { totalResults: items.length, resultsPerPage: items.length }, items };
}

const ENDPOINTS = { search, channels, videos };

// ---- images: a solid-colour PNG per video / channel ----
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, body) {
  const head = Buffer.alloc(8);
  head.writeUInt32BE(body.length, 0);
  head.write(type, 4, 'ascii');
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(Buffer.concat([head.subarray(4), body])), 0);
  return Buffer.concat([head, body, crc]);
}
function solidPng(width, height, [r, g, b]) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array.from({ length: height }, () => row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}
// Channel colour from the data; a video gets its channel's colour, shaded by its id.
function colourOf(id) {
  const channel = channelsById.get(id) || channelsById.get((videosById.get(id) || {}).channelId);
  const hex = (channel && channel.color) || '#777777';
  const rgb = [1, 3, 5].map((i) => parseInt(hex.slice(i, i + 2), 16));
  if (!videosById.has(id)) return rgb;
  const shade = 0.6 + (crypto.createHash('md5').update(id).digest()[0] / 255) * 0.6;
  return rgb.map((v) => Math.min(255, Math.round(v * shade)));
}
function image(pathname) {
  let m = /^\/thumb\/([^/]+)\/(default|medium|high)\.png$/.exec(pathname);
  if (m) {
    const id = decodeURIComponent(m[1]);
    if (!videosById.has(id) && !channelsById.has(id)) return null;
    return solidPng(...THUMB_SIZES[m[2]], colourOf(id));
  }
  m = /^\/banner\/([^/]+)\.png$/.exec(pathname);
  if (m && channelsById.has(decodeURIComponent(m[1]))) return solidPng(1060, 175, colourOf(decodeURIComponent(m[1])));
  return null;
}

// ---- server ----
function sendJson(res, status, body) {
  const text = JSON.stringify(body, null, 2);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}
function sendError(res, err) {
  sendJson(res, err.code, {
    error: {
      code: err.code,
      message: err.message,
      errors: [{ message: err.message, domain: 'youtube.parameter', reason: err.reason }],
    },
  });
}

const server = http.createServer((req, res) => {
  try {
    const url = new URL(req.url, 'http://localhost');
    if (req.method !== 'GET') throw new ApiError(405, 'methodNotAllowed', 'Only GET is served here');
    const png = url.pathname.endsWith('.png') ? image(url.pathname) : null;
    if (png) {
      res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': png.length });
      res.end(png);
      return;
    }
    const endpoint = url.pathname.startsWith(PREFIX) && ENDPOINTS[url.pathname.slice(PREFIX.length)];
    if (!endpoint) throw new ApiError(404, 'notFound', 'Not Found');
    const params = Object.fromEntries(url.searchParams);
    const base = `http://${req.headers.host || `${HOST}:${PORT}`}`;
    let body = endpoint(params, base);
    if (params.fields) body = applyFields(body, parseFields(params.fields));
    sendJson(res, 200, body);
  } catch (err) {
    if (err instanceof ApiError) sendError(res, err);
    else {
      console.error(err);
      sendError(res, new ApiError(500, 'backendError', 'Backend Error'));
    }
  }
});

server.on('error', (err) => {
  console.error('YouTube stand-in error:', err);
  process.exit(1);
});
server.listen(PORT, HOST, () => {
  console.log(`YouTube Data API v3 stand-in on http://${HOST}:${PORT}${PREFIX} (${data.videos.length} videos, ${data.channels.length} channels)`);
});
